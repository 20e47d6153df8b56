// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.installed;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * A link to a web page.
 */
@Immutable
public final class InstalledWebLinkInfo
	extends InstalledLinkInfo
{
	private final String url;

	private InstalledWebLinkInfo(Builder builder)
	{
		super(builder);
		this.url = builder.url;
	}

	@Nonnull
	public static Builder builder()
	{
		return new Builder();
	}

	@Override
	public String toString()
	{
		return super.toString() + ": " + url;
	}

	/**
	 * Builder of {@link InstalledWebLinkInfo}; id and display name are required.
	 */
	public static final class Builder
		extends InstalledLinkInfo.Builder<Builder>
	{
		private String url;

		private Builder()
		{
		}

		@Nonnull
		public Builder setUrl(@Nullable String url)
		{
			this.url = url;
			return this;
		}

		@Nonnull
		public InstalledWebLinkInfo build()
		{
			return new InstalledWebLinkInfo(this);
		}

		@Override
		protected Builder self()
		{
			return this;
		}
	}
}
