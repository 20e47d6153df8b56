// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

/**
 * Input or output failure on the inventory files.
 */
public class InventoryFileIoException
	extends InventoryException
{
	private static final long serialVersionUID = 1L;

	public InventoryFileIoException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
