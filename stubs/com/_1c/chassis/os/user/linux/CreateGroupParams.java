// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.user.linux;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * What a new Linux group is to be.
 */
@Immutable
public final class CreateGroupParams
{
	private final String group;
	private final boolean system;

	private CreateGroupParams(Builder builder)
	{
		this.group = Objects.requireNonNull(builder.group, "group");
		this.system = builder.system;
	}

	@Nonnull
	public static Builder builder()
	{
		return new Builder();
	}

	@Nonnull
	public String getGroup()
	{
		return group;
	}

	public boolean isSystem()
	{
		return system;
	}

	@Override
	public String toString()
	{
		return "group " + group;
	}

	/**
	 * Builds {@link CreateGroupParams}; the group name is required.
	 */
	public static final class Builder
	{
		private String group;
		private boolean system;

		private Builder()
		{
		}

		public Builder setGroup(String group)
		{
			this.group = group;
			return this;
		}

		public Builder setSystem(boolean system)
		{
			this.system = system;
			return this;
		}

		@Nonnull
		public CreateGroupParams build()
		{
			return new CreateGroupParams(this);
		}
	}
}
