// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.user;

/**
 * Thrown when a user or group operation fails.
 */
public class UserManagementException
	extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public UserManagementException(String message)
	{
		super(message);
	}

	public UserManagementException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
