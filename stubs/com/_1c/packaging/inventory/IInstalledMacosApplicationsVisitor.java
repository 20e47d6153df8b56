// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

/**
 * Visitor of registered macOS applications.
 */
@FunctionalInterface
public interface IInstalledMacosApplicationsVisitor
{
	void visit(String path);
}
