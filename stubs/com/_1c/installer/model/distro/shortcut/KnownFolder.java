// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.shortcut;

/**
 * Folders of the desktop that shortcuts go to. The names are those of the chassis known folders.
 */
public enum KnownFolder
{
	DESKTOP, PROGRAMS
}
