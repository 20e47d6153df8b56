// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.ComponentKey;

import java.nio.file.Path;
import java.util.List;

/**
 * The installer itself, registered apart from the products. Its files and paths are relative to its component folder.
 */
public interface IInstallerComponent
	extends IInstalledFilesContainer, IInstalledShortcutsContainer, IInstalledUriSchemesContainer,
	IInstalledMacosApplicationsContainer
{
	/**
	 * @return the key, with the id "1c-enterprise-installer"
	 */
	ComponentKey getKey();

	SemanticVersion getVersion();

	/**
	 * @return the PATH entries, relative to the component folder
	 */
	List<Path> getPaths();
}
