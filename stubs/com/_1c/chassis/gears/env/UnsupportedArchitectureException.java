// Replacement of the maker's chassis library (com._1c.chassis.gears), which can't be had: only the members the installer logic calls.
package com._1c.chassis.gears.env;

/**
 * Thrown when an architecture has no counterpart.
 */
public class UnsupportedArchitectureException
	extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public UnsupportedArchitectureException(String message)
	{
		super(message);
	}
}
