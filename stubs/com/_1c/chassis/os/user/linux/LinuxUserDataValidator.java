// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.user.linux;

import com._1c.chassis.os.user.FieldValidationReport;
import com._1c.chassis.os.user.IUserDataValidator;
import com._1c.chassis.os.user.ValidateableField;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Linux rules: user and group names as useradd takes them (at most 32 characters of
 * {@code ^[a-z_][a-z0-9_-]*\$?$}); a password or comment may be absent and holds no ':' or line break.
 */
final class LinuxUserDataValidator
	implements IUserDataValidator
{
	private static final Pattern NAME = Pattern.compile("[a-z_][a-z0-9_-]*\\$?");
	private static final int MAX_NAME_LENGTH = 32;

	@Nonnull
	@Override
	public FieldValidationReport validateUsername(@Nullable String value)
	{
		return validateName(ValidateableField.USER_NAME, "User name", value);
	}

	@Nonnull
	@Override
	public FieldValidationReport validatePassword(@Nullable String value)
	{
		return validateText(ValidateableField.PASSWORD, "Password", value);
	}

	@Nonnull
	@Override
	public FieldValidationReport validateUserComment(@Nullable String value)
	{
		return validateText(ValidateableField.USER_COMMENT, "User description", value);
	}

	@Nonnull
	@Override
	public FieldValidationReport validateGroupName(@Nullable String value)
	{
		return validateName(ValidateableField.GROUP_NAME, "Group name", value);
	}

	private static FieldValidationReport validateName(ValidateableField field, String what, @Nullable String value)
	{
		if (value == null || value.isEmpty())
			return FieldValidationReport.ofError(field, what + " must not be empty.");
		if (value.length() > MAX_NAME_LENGTH)
			return FieldValidationReport.ofError(field,
				what + " \"" + value + "\" is longer than " + MAX_NAME_LENGTH + " characters.");
		if (!NAME.matcher(value).matches())
			return FieldValidationReport.ofError(field, what + " \"" + value + "\" must start with a lower-case Latin"
				+ " letter or '_' and hold only lower-case Latin letters, digits, '_' and '-', with an optional '$' at the end.");
		return FieldValidationReport.ofOk(field);
	}

	private static FieldValidationReport validateText(ValidateableField field, String what, @Nullable String value)
	{
		if (value != null && (value.contains(":") || value.contains("\n") || value.contains("\r")))
			return FieldValidationReport.ofError(field, what + " must not contain ':' or line breaks.");
		return FieldValidationReport.ofOk(field);
	}
}
