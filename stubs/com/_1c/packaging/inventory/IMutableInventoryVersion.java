// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

/**
 * The editing version of an inventory.
 */
public interface IMutableInventoryVersion
{
	IMutableInventoryMeta getMutableMetadata();

	/**
	 * @return a read view that shows the changes at once
	 */
	IInventoryVersion view();
}
