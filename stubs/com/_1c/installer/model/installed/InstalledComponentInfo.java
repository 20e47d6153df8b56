// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.installed;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.packaging.model.shared.ComponentKey;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * A component installed on the host, as the installer shows it.
 */
@Immutable
public final class InstalledComponentInfo
{
	private final ComponentKey key;
	private final String description;
	private final String displayName;
	private final Set<ComponentKey> dependencies;
	private final boolean required;
	private final ByteSize size;
	private final String groupId;
	private final String localizedGroupName;

	private InstalledComponentInfo(Builder builder)
	{
		this.key = Objects.requireNonNull(builder.key, "key");
		this.description = builder.description;
		this.displayName = builder.displayName != null ? builder.displayName : key.getId();
		this.dependencies = ImmutableSet.copyOf(builder.dependencies);
		this.required = builder.required;
		this.size = builder.size;
		this.groupId = builder.groupId;
		this.localizedGroupName = builder.localizedGroupName;
	}

	@Nonnull
	public static Builder builder()
	{
		return new Builder();
	}

	@Nonnull
	public ComponentKey getKey()
	{
		return key;
	}

	@Nonnull
	public String getDisplayName()
	{
		return displayName;
	}

	@Override
	public String toString()
	{
		return displayName + " [" + key + "], size " + size + ", required " + required + ", depends on "
			+ dependencies + ", group " + groupId + " (" + localizedGroupName + "): " + description;
	}

	/**
	 * Builder of {@link InstalledComponentInfo}; the key is required, the display name defaults to the id.
	 */
	public static final class Builder
	{
		private ComponentKey key;
		private String description;
		private String displayName;
		private Set<ComponentKey> dependencies = ImmutableSet.of();
		private boolean required;
		private ByteSize size;
		private String groupId;
		private String localizedGroupName;

		private Builder()
		{
		}

		@Nonnull
		public Builder setKey(ComponentKey key)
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
		public Builder setDisplayName(@Nullable String displayName)
		{
			this.displayName = displayName;
			return this;
		}

		@Nonnull
		public Builder setDependencies(Set<ComponentKey> dependencies)
		{
			this.dependencies = dependencies;
			return this;
		}

		@Nonnull
		public Builder setRequired(boolean required)
		{
			this.required = required;
			return this;
		}

		@Nonnull
		public Builder setSize(@Nullable ByteSize size)
		{
			this.size = size;
			return this;
		}

		@Nonnull
		public Builder setGroupId(@Nullable String groupId)
		{
			this.groupId = groupId;
			return this;
		}

		@Nonnull
		public Builder setLocalizedGroupName(@Nullable String localizedGroupName)
		{
			this.localizedGroupName = localizedGroupName;
			return this;
		}

		@Nonnull
		public InstalledComponentInfo build()
		{
			return new InstalledComponentInfo(this);
		}
	}
}
