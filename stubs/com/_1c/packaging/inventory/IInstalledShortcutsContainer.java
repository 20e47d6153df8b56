// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

/**
 * Something that has installed shortcuts.
 */
public interface IInstalledShortcutsContainer
{
	boolean hasShortcuts();

	/**
	 * Calls the visitor for every shortcut, with the values as they were registered.
	 */
	void forEachShortcut(IInstalledShortcutsVisitor visitor);
}
