// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

/**
 * Something that has registered macOS applications.
 */
public interface IInstalledMacosApplicationsContainer
{
	boolean hasMacosApplications();

	/**
	 * Calls the visitor for every macOS application path, as it was registered.
	 */
	void forEachMacosApplication(IInstalledMacosApplicationsVisitor visitor);
}
