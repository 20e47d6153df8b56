// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.user.windows;

import com._1c.chassis.os.user.FieldValidationReport;
import com._1c.chassis.os.user.IUserDataValidator;
import com._1c.chassis.os.user.ValidateableField;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Windows rules: a user name has at most 20 characters, a group name at most 256, neither holds any of
 * {@code "/\[]:;|=,+*?<>@} or a control character, nor is only dots and spaces; a password has at most 256
 * characters and a comment at most 256 with no control character; both may be absent.
 */
final class WindowsUserDataValidator
	implements IUserDataValidator
{
	private static final String FORBIDDEN = "\"/\\[]:;|=,+*?<>@";
	private static final int MAX_LENGTH = 256;

	@Nonnull
	@Override
	public FieldValidationReport validateUsername(@Nullable String value)
	{
		return validateName(ValidateableField.USER_NAME, "User name", value, 20);
	}

	@Nonnull
	@Override
	public FieldValidationReport validatePassword(@Nullable String value)
	{
		if (value != null && value.length() > MAX_LENGTH)
			return FieldValidationReport.ofError(ValidateableField.PASSWORD,
				"Password is longer than " + MAX_LENGTH + " characters.");
		return FieldValidationReport.ofOk(ValidateableField.PASSWORD);
	}

	@Nonnull
	@Override
	public FieldValidationReport validateUserComment(@Nullable String value)
	{
		ValidateableField field = ValidateableField.USER_COMMENT;
		if (value != null && value.length() > MAX_LENGTH)
			return FieldValidationReport.ofError(field, "User description is longer than " + MAX_LENGTH + " characters.");
		if (value != null && value.chars().anyMatch(Character::isISOControl))
			return FieldValidationReport.ofError(field, "User description must not contain control characters.");
		return FieldValidationReport.ofOk(field);
	}

	@Nonnull
	@Override
	public FieldValidationReport validateGroupName(@Nullable String value)
	{
		return validateName(ValidateableField.GROUP_NAME, "Group name", value, MAX_LENGTH);
	}

	private static FieldValidationReport validateName(ValidateableField field, String what, @Nullable String value,
		int maxLength)
	{
		if (value == null || value.isEmpty())
			return FieldValidationReport.ofError(field, what + " must not be empty.");
		if (value.length() > maxLength)
			return FieldValidationReport.ofError(field,
				what + " \"" + value + "\" is longer than " + maxLength + " characters.");
		if (value.chars().anyMatch(c -> FORBIDDEN.indexOf(c) >= 0 || Character.isISOControl(c)))
			return FieldValidationReport.ofError(field,
				what + " \"" + value + "\" must not contain any of " + FORBIDDEN + " or control characters.");
		if (value.chars().allMatch(c -> c == '.' || c == ' '))
			return FieldValidationReport.ofError(field, what + " must not consist of dots and spaces only.");
		return FieldValidationReport.ofOk(field);
	}
}
