// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * Where products and components are installed under the products home:
 * {@code <home>/products/<id>/<version>-<os>-<arch>} and {@code <home>/components/<id>/<version>-<os>-<arch>}.
 */
public final class InstalledFilesLayout
{
	private InstalledFilesLayout()
	{
	}

	/**
	 * @return the folder of the component, the same whatever product uses it
	 */
	@Nonnull
	public static Path getComponentDir(Path productsHome, ComponentKey key)
	{
		return productsHome.resolve("components").resolve(key.getId())
			.resolve(folderName(key.getVersion(), key.getOsType(), key.getArchitecture()));
	}

	/**
	 * @return the folder of the product's own files
	 */
	@Nonnull
	public static Path getProductDir(Path productsHome, ProductKey key)
	{
		return productsHome.resolve("products").resolve(key.getId())
			.resolve(folderName(key.getVersion(), key.getOsType(), key.getArchitecture()));
	}

	private static String folderName(SemanticVersion version, OsType osType, Architecture architecture)
	{
		return version + "-" + osType + "-" + architecture;
	}
}
