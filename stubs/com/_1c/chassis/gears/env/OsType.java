// Replacement of the maker's chassis library (com._1c.chassis.gears), which can't be had: only the members the installer logic calls.
package com._1c.chassis.gears.env;

/**
 * Operating system families.
 */
public enum OsType
{
	WINDOWS, LINUX, MAC_OS
}
