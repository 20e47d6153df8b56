// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.hw;

/**
 * Thrown when a hardware figure cannot be read.
 */
public class HardwareProfileException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public HardwareProfileException(String message)
	{
		super(message);
	}

	public HardwareProfileException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
