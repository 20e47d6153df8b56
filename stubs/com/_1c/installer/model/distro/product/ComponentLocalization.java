// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.product;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Texts of a component in one language.
 */
@Immutable
public final class ComponentLocalization
{
	private final String name;
	private final String description;

	public ComponentLocalization(String name, String description)
	{
		this.name = Objects.requireNonNull(name, "name");
		this.description = Objects.requireNonNull(description, "description");
	}

	@Nonnull
	public String getName()
	{
		return name;
	}

	@Nonnull
	public String getDescription()
	{
		return description;
	}
}
