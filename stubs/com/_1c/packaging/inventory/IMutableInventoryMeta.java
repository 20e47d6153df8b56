// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;

import java.nio.file.Path;
import java.util.Optional;

/**
 * The content of the editing version.
 */
public interface IMutableInventoryMeta
{
	/**
	 * @return a read view that shows the changes at once
	 */
	IInventoryMeta view();

	/**
	 * Sets the products home; it is stored absolute and normalized.
	 */
	void setProductsHome(Path productsHome);

	/**
	 * Adds a language to the locales of this version, if absent.
	 */
	void registerLocale(String language);

	/**
	 * @return the distro with this key, added if absent
	 */
	IMutableDistro installDistroIfAbsent(DistroKey key);

	Optional<IMutableDistro> getMutableDistro(DistroKey key);

	void uninstallDistroIfPresent(DistroKey key);

	/**
	 * @return the installer component, added with the key ("1c-enterprise-installer", version, os, arch) if absent
	 */
	IMutableInstallerComponent installInstallerComponentIfAbsent(SemanticVersion version, OsType osType,
		Architecture architecture);

	void uninstallInstallerComponentIfPresent();
}
