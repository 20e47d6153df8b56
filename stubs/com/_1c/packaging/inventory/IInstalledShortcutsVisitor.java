// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

/**
 * Visitor of installed shortcuts.
 */
@FunctionalInterface
public interface IInstalledShortcutsVisitor
{
	/**
	 * @param knownFolderName name of the known folder constant
	 * @param relativePath the unresolved path template of the shortcut
	 */
	void visit(String knownFolderName, String relativePath);
}
