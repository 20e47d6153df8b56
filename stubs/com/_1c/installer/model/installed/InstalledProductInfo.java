// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.installed;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ProductKey;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * A product installed on the host, as the installer shows it.
 */
@Immutable
public final class InstalledProductInfo
{
	private final ProductKey key;
	private final String description;
	private final String vendor;
	private final String displayName;
	private final boolean installedForUser;
	private final String copyrightPeriod;
	private final ByteSize ownSize;
	private final String logoImagePath;

	private InstalledProductInfo(Builder builder)
	{
		this.key = Objects.requireNonNull(builder.key, "key");
		this.description = builder.description;
		this.vendor = builder.vendor;
		this.displayName = builder.displayName != null ? builder.displayName : key.getId();
		this.installedForUser = builder.installedForUser;
		this.copyrightPeriod = builder.copyrightPeriod;
		this.ownSize = builder.ownSize;
		this.logoImagePath = builder.logoImagePath;
	}

	@Nonnull
	public static Builder builder()
	{
		return new Builder();
	}

	@Nonnull
	public ProductKey getKey()
	{
		return key;
	}

	@Nonnull
	public String getId()
	{
		return key.getId();
	}

	@Nonnull
	public SemanticVersion getVersion()
	{
		return key.getVersion();
	}

	@Nonnull
	public Architecture getArchitecture()
	{
		return key.getArchitecture();
	}

	@Nonnull
	public String getDisplayName()
	{
		return displayName;
	}

	@Override
	public String toString()
	{
		return displayName + " [" + key + "], vendor " + vendor + ", (c) " + copyrightPeriod + ", own size " + ownSize
			+ ", for user " + installedForUser + ", logo " + logoImagePath + ": " + description;
	}

	/**
	 * Builder of {@link InstalledProductInfo}; the key is required, the display name defaults to the id.
	 */
	public static final class Builder
	{
		private ProductKey key;
		private String description;
		private String vendor;
		private String displayName;
		private boolean installedForUser;
		private String copyrightPeriod;
		private ByteSize ownSize;
		private String logoImagePath;

		private Builder()
		{
		}

		@Nonnull
		public Builder setKey(ProductKey key)
		{
			this.key = key;
			return this;
		}

		@Nonnull
		public Builder setDescription(@Nullable String description)
		{
			this.description = description;
			return this;
		}

		@Nonnull
		public Builder setVendor(@Nullable String vendor)
		{
			this.vendor = vendor;
			return this;
		}

		@Nonnull
		public Builder setDisplayName(@Nullable String displayName)
		{
			this.displayName = displayName;
			return this;
		}

		@Nonnull
		public Builder setInstalledForUser(boolean installedForUser)
		{
			this.installedForUser = installedForUser;
			return this;
		}

		@Nonnull
		public Builder setCopyrightPeriod(@Nullable String copyrightPeriod)
		{
			this.copyrightPeriod = copyrightPeriod;
			return this;
		}

		@Nonnull
		public Builder setOwnSize(@Nullable ByteSize ownSize)
		{
			this.ownSize = ownSize;
			return this;
		}

		@Nonnull
		public Builder setLogoImagePath(@Nullable String logoImagePath)
		{
			this.logoImagePath = logoImagePath;
			return this;
		}

		@Nonnull
		public InstalledProductInfo build()
		{
			return new InstalledProductInfo(this);
		}
	}
}
