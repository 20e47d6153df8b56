// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.user.windows;

/**
 * Built-in Windows groups a user can be added to.
 */
public enum UserGroup
{
	USERS,
	/**
	 * "Performance Log Users" (the constant's spelling is the maker's).
	 */
	PERFOMANCE_LOG_USERS
}
