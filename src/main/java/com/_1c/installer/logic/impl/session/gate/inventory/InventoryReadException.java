/*
 * Initialization failure raised when the inventory cannot be opened or read, keeping the original
 * cause.
 */
package com._1c.installer.logic.impl.session.gate.inventory;

import com._1c.installer.logic.InstallerInitializationException;

public class InventoryReadException extends InstallerInitializationException
{
	public InventoryReadException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
