// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * A component installed as part of a product. Its files and paths are relative to its component folder.
 */
public interface IComponent
	extends IInstalledFilesContainer, IInstalledShortcutsContainer, IInstalledUriSchemesContainer,
	IInstalledMacosApplicationsContainer
{
	ComponentKey getKey();

	/**
	 * @return the key of the product this entry belongs to
	 */
	ProductKey getProductKey();

	String getId();

	SemanticVersion getVersion();

	Architecture getArch();

	InclusionType getInclusionType();

	boolean isRequired();

	ByteSize getSize();

	/**
	 * @return the name in the language, else in another language, else {@code null}
	 */
	@Nullable
	String getName(String language);

	/**
	 * @return the description in the language, else in another language, else {@code null}
	 */
	@Nullable
	String getDescription(String language);

	/**
	 * @return the components of the same product this one directly depends on
	 */
	Collection<IComponent> getDependencies();

	/**
	 * @return {@code true} if this component depends on the key, directly or through other components of its product
	 */
	boolean dependsOn(ComponentKey key);

	Optional<String> getGroupId();

	/**
	 * @return the group name in the language, else in another language, else {@code null}
	 */
	@Nullable
	String getGroupName(String language);

	/**
	 * @return the PATH entries, relative to the component folder
	 */
	List<Path> getPaths();

	List<RingModuleInfo> getRingModules();
}
