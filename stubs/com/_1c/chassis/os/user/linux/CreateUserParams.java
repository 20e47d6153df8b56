// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.user.linux;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * What a new Linux user is to be.
 */
@Immutable
public final class CreateUserParams
{
	private final String username;
	private final String comment;
	private final String password;
	private final boolean system;
	private final boolean createHome;
	private final String primaryGroup;
	private final Set<String> additionalGroups;

	private CreateUserParams(Builder builder)
	{
		this.username = Objects.requireNonNull(builder.username, "username");
		this.comment = builder.comment;
		this.password = builder.password;
		this.system = builder.system;
		this.createHome = builder.createHome;
		this.primaryGroup = Objects.requireNonNull(builder.primaryGroup, "primaryGroup");
		this.additionalGroups = Set.copyOf(builder.additionalGroups);
	}

	@Nonnull
	public static Builder builder()
	{
		return new Builder();
	}

	@Nonnull
	public String getUsername()
	{
		return username;
	}

	@Nullable
	public String getComment()
	{
		return comment;
	}

	@Nullable
	public String getPassword()
	{
		return password;
	}

	public boolean isSystem()
	{
		return system;
	}

	public boolean isCreateHome()
	{
		return createHome;
	}

	@Nonnull
	public String getPrimaryGroup()
	{
		return primaryGroup;
	}

	@Nonnull
	public Set<String> getAdditionalGroups()
	{
		return additionalGroups;
	}

	@Override
	public String toString()
	{
		return "user " + username + " (group " + primaryGroup + ", groups " + additionalGroups + ')';
	}

	/**
	 * Builds {@link CreateUserParams}; the user name and the primary group are required.
	 */
	public static final class Builder
	{
		private String username;
		private String comment;
		private String password;
		private boolean system;
		private boolean createHome;
		private String primaryGroup;
		private Set<String> additionalGroups = Set.of();

		private Builder()
		{
		}

		public Builder setUsername(String username)
		{
			this.username = username;
			return this;
		}

		public Builder setComment(@Nullable String comment)
		{
			this.comment = comment;
			return this;
		}

		public Builder setPassword(@Nullable String password)
		{
			this.password = password;
			return this;
		}

		public Builder setSystem(boolean system)
		{
			this.system = system;
			return this;
		}

		public Builder setCreateHome(boolean createHome)
		{
			this.createHome = createHome;
			return this;
		}

		public Builder setPrimaryGroup(String primaryGroup)
		{
			this.primaryGroup = primaryGroup;
			return this;
		}

		public Builder setAdditionalGroups(Set<String> additionalGroups)
		{
			this.additionalGroups = Objects.requireNonNull(additionalGroups, "additionalGroups");
			return this;
		}

		@Nonnull
		public CreateUserParams build()
		{
			return new CreateUserParams(this);
		}
	}
}
