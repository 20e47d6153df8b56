// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.desktop;

/**
 * Folders that hold shortcuts. The names are those of the distro model's KnownFolder.
 */
public enum KnownFolder
{
	/**
	 * The user's desktop.
	 */
	DESKTOP,
	/**
	 * The programs menu.
	 */
	PROGRAMS
}
