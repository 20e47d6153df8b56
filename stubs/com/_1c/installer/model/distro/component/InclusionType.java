// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.component;

/**
 * How versions of a component live side by side.
 */
public enum InclusionType
{
	/**
	 * An ordinary component of its product.
	 */
	GENERAL,
	/**
	 * Only one version may be installed; a newer one replaces the old.
	 */
	SINGLETON,
	/**
	 * Any number of versions may be installed.
	 */
	MULTIVERSION
}
