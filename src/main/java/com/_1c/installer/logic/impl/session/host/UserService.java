/*
 * Answers user-account questions for the installer by dispatching on the OS type reported by the
 * environment. Linux and Windows requests go to the matching OS user service, obtained from its
 * provider on each call. On macOS every user counts as existing and every field as valid. The four
 * validation methods share one path: pick the OS validator, run the matching field check, then map
 * the report to an empty Optional when it is valid or to its description when it is not. An OS
 * type outside these three raises UnsupportedOperationException.
 */
package com._1c.installer.logic.impl.session.host;

import static com.google.common.base.Preconditions.checkArgument;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.os.user.FieldValidationReport;
import com._1c.chassis.os.user.IUserDataValidator;
import com._1c.chassis.os.user.ValidateableField;
import com._1c.chassis.os.user.linux.ILinuxUserService;
import com._1c.chassis.os.user.windows.IWindowsUserService;
import com._1c.installer.logic.session.host.IUserService;
import com.google.common.base.Strings;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * User service implementation.
 */
public class UserService implements IUserService {

	private final IEnvironment environment;
	/**
	 * Providers are kept instead of the services themselves, so only the service for the current
	 * OS is ever requested, and only when a call needs it.
	 */
	private final Provider<ILinuxUserService> linuxUserServiceProvider;
	private final Provider<IWindowsUserService> windowsUserServiceProvider;

	/**
	 * Constructor.
	 *
	 * @param environment provides environment
	 * @param linuxUserServiceProvider linux user service
	 * @param windowsUserServiceProvider windows user service
	 */
	@Inject
	UserService(
			IEnvironment environment,
			Provider<ILinuxUserService> linuxUserServiceProvider,
			Provider<IWindowsUserService> windowsUserServiceProvider) {
		this.environment = environment;
		this.linuxUserServiceProvider = linuxUserServiceProvider;
		this.windowsUserServiceProvider = windowsUserServiceProvider;
	}

	@Override
	public boolean isUserExists(String username) {
		// Null or empty names are rejected on every OS, macOS included, before any lookup takes
		// place.
		checkArgument(!Strings.isNullOrEmpty(username), "username must not be null or empty");

		switch(environment.getOsType()) {
			case MAC_OS:
				// macOS performs no lookup and reports every non-empty name as existing.
				return true;
			case LINUX:
				return linuxUserServiceProvider.get().isUserExists(username);
			case WINDOWS:
				return windowsUserServiceProvider.get().isUserExists(username);
		}

		// Reached only for an OS type outside the three cases above, since each case returns.
		throw new UnsupportedOperationException("Unsupported OS.");
	}

	@Override
	@Nonnull
	public Optional<String> validateUsername(@Nullable String username) {
		// A null username is passed through to the OS validator, which decides how to report it.
		return mapValidationResult(osSpecificValidator().validateUsername(username));
	}

	@Override
	@Nonnull
	public Optional<String> validatePassword(@Nullable String password) {
		return mapValidationResult(osSpecificValidator().validatePassword(password));
	}

	@Override
	@Nonnull
	public Optional<String> validateUserDescription(@Nullable String description) {
		return mapValidationResult(osSpecificValidator().validateUserComment(description));
	}

	@Override
	@Nonnull
	public Optional<String> validateGroupName(@Nullable String groupName) {
		return mapValidationResult(osSpecificValidator().validateGroupName(groupName));
	}

	/**
	 * On macOS a new validator is built on each call, and every method reports OK for its own
	 * field whatever the value, null included. On Linux and Windows the validator comes from the
	 * OS user service.
	 */
	private IUserDataValidator osSpecificValidator() {
		switch(environment.getOsType()) {
			case MAC_OS:
				return new IUserDataValidator() {
					@Nonnull
					@Override
					public FieldValidationReport validateUsername(@Nullable String value) {
						return FieldValidationReport.ofOk(ValidateableField.USER_NAME);
					}

					@Nonnull
					@Override
					public FieldValidationReport validatePassword(@Nullable String value) {
						return FieldValidationReport.ofOk(ValidateableField.PASSWORD);
					}

					@Nonnull
					@Override
					public FieldValidationReport validateUserComment(@Nullable String value) {
						return FieldValidationReport.ofOk(ValidateableField.USER_COMMENT);
					}

					@Nonnull
					@Override
					public FieldValidationReport validateGroupName(@Nullable String value) {
						return FieldValidationReport.ofOk(ValidateableField.GROUP_NAME);
					}
				};
			case LINUX:
				return linuxUserServiceProvider.get().getDataValidator();
			case WINDOWS:
				return windowsUserServiceProvider.get().getDataValidator();
		}

		throw new UnsupportedOperationException("Unsupported OS.");
	}

	private Optional<String> mapValidationResult(FieldValidationReport report) {
		// Valid reports map to an empty Optional; otherwise the report's description becomes the
		// error text.
		if(report.isValid()) {
			return Optional.empty();
		}
		return Optional.of(report.getDescription());
	}
}
