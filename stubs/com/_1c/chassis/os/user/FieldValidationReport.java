// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.user;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * The result of validating one field: valid, or an error with a description for the user.
 */
@Immutable
public final class FieldValidationReport
{
	private final ValidateableField field;
	private final String description;

	private FieldValidationReport(ValidateableField field, @Nullable String description)
	{
		this.field = Objects.requireNonNull(field, "field");
		this.description = description;
	}

	@Nonnull
	public static FieldValidationReport ofOk(ValidateableField field)
	{
		return new FieldValidationReport(field, null);
	}

	@Nonnull
	public static FieldValidationReport ofError(ValidateableField field, String description)
	{
		return new FieldValidationReport(field, Objects.requireNonNull(description, "description"));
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
		return field + (isValid() ? ": valid" : ": " + description);
	}
}
