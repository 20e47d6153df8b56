// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

/**
 * Something that has registered URI schemes.
 */
public interface IInstalledUriSchemesContainer
{
	boolean hasUriSchemes();

	/**
	 * Calls the visitor for every URI scheme protocol, as it was registered.
	 */
	void forEachUriScheme(IInstalledUriSchemesVisitor visitor);
}
