// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

/**
 * The inventory location is not locked by the handle that tries to write it.
 */
public class InventoryLocationLockedException
	extends InventoryException
{
	private static final long serialVersionUID = 1L;

	public InventoryLocationLockedException(String message)
	{
		super(message);
	}
}
