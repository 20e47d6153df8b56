// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

/**
 * The inventory is locked by another session.
 */
public class InventoryLockedException
	extends InventoryException
{
	private static final long serialVersionUID = 1L;

	public InventoryLockedException(String message)
	{
		super(message);
	}
}
