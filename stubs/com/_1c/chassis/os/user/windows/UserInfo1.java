// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.user.windows;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * What a new Windows account is to be (after Win32 USER_INFO_1).
 */
@Immutable
public final class UserInfo1
{
	private final String name;
	private final String comment;
	private final String password;
	private final UserPrivileges privileges;
	private final Set<UserFlag> flags;

	private UserInfo1(Builder builder)
	{
		this.name = Objects.requireNonNull(builder.name, "name");
		this.comment = builder.comment;
		this.password = builder.password;
		this.privileges = Objects.requireNonNull(builder.privileges, "privileges");
		this.flags = Collections.unmodifiableSet(EnumSet.copyOf(builder.flags));
	}

	@Nonnull
	public static Builder builder()
	{
		return new Builder();
	}

	@Nonnull
	public String getName()
	{
		return name;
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

	@Nonnull
	public UserPrivileges getPrivileges()
	{
		return privileges;
	}

	@Nonnull
	public Set<UserFlag> getFlags()
	{
		return flags;
	}

	@Override
	public String toString()
	{
		return "user " + name + " (" + privileges + ' ' + flags + ')';
	}

	/**
	 * Builds {@link UserInfo1}; the name is required, the privileges are {@link UserPrivileges#USER_PRIV_USER}
	 * and the flags none unless set.
	 */
	public static final class Builder
	{
		private String name;
		private String comment;
		private String password;
		private UserPrivileges privileges = UserPrivileges.USER_PRIV_USER;
		private EnumSet<UserFlag> flags = EnumSet.noneOf(UserFlag.class);

		private Builder()
		{
		}

		public Builder setName(String name)
		{
			this.name = name;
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

		public Builder setPrivileges(UserPrivileges privileges)
		{
			this.privileges = privileges;
			return this;
		}

		public Builder setFlags(Set<UserFlag> flags)
		{
			this.flags = EnumSet.noneOf(UserFlag.class);
			this.flags.addAll(flags);
			return this;
		}

		@Nonnull
		public UserInfo1 build()
		{
			return new UserInfo1(this);
		}
	}
}
