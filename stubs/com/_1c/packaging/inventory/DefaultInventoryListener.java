// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

/**
 * Listener that does nothing; subclasses override what they need.
 */
public class DefaultInventoryListener
	implements IInventoryListener
{
	@Override
	public void newVersionCommitted(IInventoryVersion newVersion)
	{
		// nothing
	}
}
