// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

/**
 * Listener of inventory changes.
 */
public interface IInventoryListener
{
	/**
	 * Called after a new version was committed and became current.
	 */
	void newVersionCommitted(IInventoryVersion newVersion);
}
