// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Maintenance access to the inventory files.
 */
public interface IInventoryMaintenance
{
	/**
	 * @return the folder of each of the given versions that still exists
	 */
	Map<Integer, Path> findVersionsDirs(List<Integer> versions);
}
