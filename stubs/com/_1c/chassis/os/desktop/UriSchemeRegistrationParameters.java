// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.desktop;

import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * What handles a URI scheme: the program, its arguments, a name and an icon.
 */
@Immutable
public final class UriSchemeRegistrationParameters
{
	private final String name;
	private final String args;
	private final Path targetFilePath;
	private final Path iconPath;

	private UriSchemeRegistrationParameters(Builder builder)
	{
		this.name = builder.name;
		this.args = builder.args;
		this.targetFilePath = Objects.requireNonNull(builder.targetFilePath, "targetFilePath");
		this.iconPath = builder.iconPath;
	}

	@Nonnull
	public static Builder builder()
	{
		return new Builder();
	}

	@Nullable
	public String getName()
	{
		return name;
	}

	@Nullable
	public String getArgs()
	{
		return args;
	}

	@Nonnull
	public Path getTargetFilePath()
	{
		return targetFilePath;
	}

	@Nullable
	public Path getIconPath()
	{
		return iconPath;
	}

	/**
	 * Builds {@link UriSchemeRegistrationParameters}; the target file path is required.
	 */
	public static final class Builder
	{
		private String name;
		private String args;
		private Path targetFilePath;
		private Path iconPath;

		private Builder()
		{
		}

		public Builder setName(@Nullable String name)
		{
			this.name = name;
			return this;
		}

		public Builder setArgs(@Nullable String args)
		{
			this.args = args;
			return this;
		}

		public Builder setTargetFilePath(Path targetFilePath)
		{
			this.targetFilePath = targetFilePath;
			return this;
		}

		public Builder setIconPath(@Nullable Path iconPath)
		{
			this.iconPath = iconPath;
			return this;
		}

		@Nonnull
		public UriSchemeRegistrationParameters build()
		{
			return new UriSchemeRegistrationParameters(this);
		}
	}
}
