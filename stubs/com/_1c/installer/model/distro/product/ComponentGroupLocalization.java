// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.product;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Name of a component group in one language.
 */
@Immutable
public final class ComponentGroupLocalization
{
	private final String name;

	public ComponentGroupLocalization(String name)
	{
		this.name = Objects.requireNonNull(name, "name");
	}

	@Nonnull
	public String getName()
	{
		return name;
	}
}
