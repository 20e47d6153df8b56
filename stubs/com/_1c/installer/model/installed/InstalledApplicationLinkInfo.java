// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.installed;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * A link that starts an application of an installed product or component.
 */
@Immutable
public final class InstalledApplicationLinkInfo
	extends InstalledLinkInfo
{
	private final String path;
	private final List<String> args;
	private final String workingDirectory;

	private InstalledApplicationLinkInfo(Builder builder)
	{
		super(builder);
		this.path = Objects.requireNonNull(builder.path, "path");
		this.args = ImmutableList.copyOf(builder.args);
		this.workingDirectory = Objects.requireNonNull(builder.workingDirectory, "workingDirectory");
	}

	@Nonnull
	public static Builder builder()
	{
		return new Builder();
	}

	@Override
	public String toString()
	{
		return super.toString() + ": " + path + ' ' + args + " in " + workingDirectory;
	}

	/**
	 * Builder of {@link InstalledApplicationLinkInfo}; all is required.
	 */
	public static final class Builder
		extends InstalledLinkInfo.Builder<Builder>
	{
		private String path;
		private List<String> args = ImmutableList.of();
		private String workingDirectory;

		private Builder()
		{
		}

		/**
		 * @param path the absolute path of the executable
		 */
		@Nonnull
		public Builder setPath(String path)
		{
			this.path = path;
			return this;
		}

		@Nonnull
		public Builder setArgs(List<String> args)
		{
			this.args = args;
			return this;
		}

		/**
		 * @param workingDirectory the absolute path of the working folder
		 */
		@Nonnull
		public Builder setWorkingDirectory(String workingDirectory)
		{
			this.workingDirectory = workingDirectory;
			return this;
		}

		@Nonnull
		public InstalledApplicationLinkInfo build()
		{
			return new InstalledApplicationLinkInfo(this);
		}

		@Override
		protected Builder self()
		{
			return this;
		}
	}
}
