// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.user;

/**
 * Fields of user data that can be validated.
 */
public enum ValidateableField
{
	USER_NAME, PASSWORD, USER_COMMENT, GROUP_NAME
}
