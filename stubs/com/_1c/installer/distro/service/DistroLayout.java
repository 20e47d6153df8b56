// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.distro.service;

import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * Where the archives sit in a distro folder: {@code components/<id>-<version>-<arch>.car} for each component,
 * the installer too, and {@code products/<id>-<version>-<arch>.par} for each product with files of its own. An
 * archive is a jar whose files sit below its folder {@value #DATA_ROOT}.
 */
public final class DistroLayout
{
	/**
	 * The manifest file of a distro.
	 */
	static final String MANIFEST = "distro.yml";

	/**
	 * The folder of an archive that holds the files.
	 */
	static final String DATA_ROOT = "data/";

	private DistroLayout()
	{
	}

	/**
	 * @return the path of the component's archive in the distro folder
	 */
	@Nonnull
	public static Path getComponentArchiveLocation(Path darPath, ComponentKey key)
	{
		return darPath.resolve("components")
			.resolve(key.getId() + '-' + key.getVersion() + '-' + key.getArchitecture().getName() + ".car");
	}

	/**
	 * @return the path of the product's archive in the distro folder
	 */
	@Nonnull
	public static Path getProductArchiveLocation(Path darPath, ProductKey key)
	{
		return darPath.resolve("products")
			.resolve(key.getId() + '-' + key.getVersion() + '-' + key.getArchitecture().getName() + ".par");
	}
}
