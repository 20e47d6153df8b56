// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

/**
 * Failure to read or write an inventory.
 */
public class InventoryException
	extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public InventoryException(String message)
	{
		super(message);
	}

	public InventoryException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
