// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.link;

import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * A link a product or component offers to the user: a document, a web page or an application. Its paths are
 * relative to the component's folder if it has a component, else to the product's.
 */
@Immutable
public abstract class DistroLinkInfo
{
	private final String id;
	private final String displayName;
	private final ProductKey productKey;
	private final ComponentKey componentKey;

	protected DistroLinkInfo(String id, String displayName, @Nullable ProductKey productKey,
		@Nullable ComponentKey componentKey)
	{
		if (productKey == null && componentKey == null)
		{
			throw new IllegalArgumentException("A link needs a product or a component");
		}
		this.id = Objects.requireNonNull(id, "id");
		this.displayName = Objects.requireNonNull(displayName, "displayName");
		this.productKey = productKey;
		this.componentKey = componentKey;
	}

	@Nonnull
	public String getId()
	{
		return id;
	}

	@Nonnull
	public String getDisplayName()
	{
		return displayName;
	}

	@Nullable
	public ProductKey getProductKey()
	{
		return productKey;
	}

	@Nullable
	public ComponentKey getComponentKey()
	{
		return componentKey;
	}

	@Override
	public String toString()
	{
		return id + " (" + displayName + ')';
	}
}
