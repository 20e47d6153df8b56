// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.installed;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * A link to a document of an installed product or component.
 */
@Immutable
public final class InstalledDocumentLinkInfo
	extends InstalledLinkInfo
{
	private final String path;

	private InstalledDocumentLinkInfo(Builder builder)
	{
		super(builder);
		this.path = Objects.requireNonNull(builder.path, "path");
	}

	@Nonnull
	public static Builder builder()
	{
		return new Builder();
	}

	@Override
	public String toString()
	{
		return super.toString() + ": " + path;
	}

	/**
	 * Builder of {@link InstalledDocumentLinkInfo}; id, display name and path are required.
	 */
	public static final class Builder
		extends InstalledLinkInfo.Builder<Builder>
	{
		private String path;

		private Builder()
		{
		}

		/**
		 * @param path the absolute path of the document
		 */
		@Nonnull
		public Builder setPath(String path)
		{
			this.path = path;
			return this;
		}

		@Nonnull
		public InstalledDocumentLinkInfo build()
		{
			return new InstalledDocumentLinkInfo(this);
		}

		@Override
		protected Builder self()
		{
			return this;
		}
	}
}
