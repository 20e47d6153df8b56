// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.user.windows;

/**
 * Privilege level of a Windows account (USER_INFO_1 usri1_priv).
 */
public enum UserPrivileges
{
	USER_PRIV_USER
}
