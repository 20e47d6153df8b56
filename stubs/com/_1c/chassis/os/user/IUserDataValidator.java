// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.user;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Validates user data against the rules of an OS.
 */
public interface IUserDataValidator
{
	@Nonnull
	FieldValidationReport validateUsername(@Nullable String value);

	@Nonnull
	FieldValidationReport validatePassword(@Nullable String value);

	@Nonnull
	FieldValidationReport validateUserComment(@Nullable String value);

	@Nonnull
	FieldValidationReport validateGroupName(@Nullable String value);
}
