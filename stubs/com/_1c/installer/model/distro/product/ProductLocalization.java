// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.product;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Texts of a product in one language.
 */
@Immutable
public final class ProductLocalization
{
	private final String name;
	private final String description;
	private final String vendor;

	public ProductLocalization(String name, String description, String vendor)
	{
		this.name = Objects.requireNonNull(name, "name");
		this.description = Objects.requireNonNull(description, "description");
		this.vendor = Objects.requireNonNull(vendor, "vendor");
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

	@Nonnull
	public String getVendor()
	{
		return vendor;
	}
}
