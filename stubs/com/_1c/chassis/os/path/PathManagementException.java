// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.path;

/**
 * Thrown when the PATH environment variable cannot be changed.
 */
public class PathManagementException
	extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public PathManagementException(String message)
	{
		super(message);
	}

	public PathManagementException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
