// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import java.nio.file.Path;

/**
 * Default locations of the central inventory.
 */
public interface IInventoryDefaults
{
	/**
	 * @return the absolute products home used while the inventory has no version
	 */
	Path centralProductsHomePath();

	/**
	 * @return the absolute folder of the central inventory
	 */
	Path centralInventoryPath();
}
