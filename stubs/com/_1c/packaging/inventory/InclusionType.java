// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

/**
 * How a component is included on the host.
 */
public enum InclusionType
{
	/** One copy per version, shared by the products that use it. */
	GENERAL,
	/** At most one version of the id, OS and architecture on the host: a newer one replaces an older one. */
	SINGLETON,
	/** Several versions may be installed side by side. */
	MULTIVERSION
}
