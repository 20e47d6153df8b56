// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;

/**
 * A feature of the inventory format. An installer that does not know every feature must not change the inventory.
 */
public enum InstallerFeature
{
	/** Singleton components: at most one version of a singleton on the host. */
	SINGLETON_COMPONENTS("singleton-components");

	private final String name;

	InstallerFeature(String name)
	{
		this.name = name;
	}

	/**
	 * @return the name of the feature, as written in the inventory
	 */
	@Nonnull
	public String getName()
	{
		return name;
	}

	/**
	 * @return all features this inventory supports
	 */
	@Nonnull
	public static Collection<InstallerFeature> getSupportedFeatures()
	{
		return Collections.unmodifiableList(Arrays.asList(values()));
	}
}
