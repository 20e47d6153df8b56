// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.installed;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * A link of an installed product or component, with its paths resolved on the host.
 */
@Immutable
public abstract class InstalledLinkInfo
{
	private final String id;
	private final String displayName;

	protected InstalledLinkInfo(Builder<?> builder)
	{
		this.id = Objects.requireNonNull(builder.id, "id");
		this.displayName = Objects.requireNonNull(builder.displayName, "displayName");
	}

	@Override
	public String toString()
	{
		return id + " (" + displayName + ')';
	}

	/**
	 * What the builders of all links set.
	 *
	 * @param <B> the builder's own type
	 */
	public abstract static class Builder<B extends Builder<B>>
	{
		private String id;
		private String displayName;

		@Nonnull
		public B setId(String id)
		{
			this.id = id;
			return self();
		}

		@Nonnull
		public B setDisplayName(String displayName)
		{
			this.displayName = displayName;
			return self();
		}

		protected abstract B self();
	}
}
