// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.link;

import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * A link to a web page.
 */
@Immutable
public final class DistroWebLinkInfo
	extends DistroLinkInfo
{
	private final String url;

	public DistroWebLinkInfo(String id, String displayName, @Nullable ProductKey productKey,
		@Nullable ComponentKey componentKey, String url)
	{
		super(id, displayName, productKey, componentKey);
		this.url = Objects.requireNonNull(url, "url");
	}

	/**
	 * @return the address; it may hold {@code #{...}} templates
	 */
	@Nonnull
	public String getUrl()
	{
		return url;
	}
}
