// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.user;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * The result of a dry run of an operation: it would succeed, or an error with a description for the user.
 */
@Immutable
public final class OperationValidationReport
{
	private static final OperationValidationReport OK = new OperationValidationReport(null);

	private final String description;

	private OperationValidationReport(@Nullable String description)
	{
		this.description = description;
	}

	@Nonnull
	public static OperationValidationReport ok()
	{
		return OK;
	}

	@Nonnull
	public static OperationValidationReport error(String description)
	{
		return new OperationValidationReport(Objects.requireNonNull(description, "description"));
	}

	/**
	 * @return the first error among the field reports, else ok
	 */
	@Nonnull
	public static OperationValidationReport of(FieldValidationReport... reports)
	{
		for (FieldValidationReport report : reports)
		{
			if (!report.isValid())
				return error(report.getDescription());
		}
		return OK;
	}

	public boolean isValid()
	{
		return description == null;
	}

	/**
	 * @return the error, {@code null} if valid
	 */
	@Nullable
	public String getDescription()
	{
		return description;
	}

	@Override
	public String toString()
	{
		return isValid() ? "valid" : description;
	}
}
