// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.user.windows;

/**
 * Flags of a Windows account (USER_INFO_1 usri1_flags).
 */
public enum UserFlag
{
	UF_SCRIPT, UF_PASSWD_CANT_CHANGE, UF_DONT_EXPIRE_PASSWD
}
