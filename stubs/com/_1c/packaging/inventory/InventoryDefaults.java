// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Default locations, read from system properties at call time:
 * {@code installer.products.home} (default {@code /opt/1C}) and
 * {@code installer.inventory.dir} (default {@code /var/lib/1c-enterprise-installer/inventory}).
 */
public class InventoryDefaults
	implements IInventoryDefaults
{
	@Override
	public Path centralProductsHomePath()
	{
		return Paths.get(System.getProperty("installer.products.home", "/opt/1C")).toAbsolutePath().normalize();
	}

	@Override
	public Path centralInventoryPath()
	{
		return Paths.get(System.getProperty("installer.inventory.dir", "/var/lib/1c-enterprise-installer/inventory"))
			.toAbsolutePath().normalize();
	}
}
