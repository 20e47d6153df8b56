// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.user.linux;

import com._1c.chassis.os.user.OperationValidationReport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Dry runs of {@link ILinuxUserService} operations: they change nothing.
 */
public interface ILinuxUserOperationsValidator
{
	/**
	 * @return whether the fields are valid and the user does not exist yet
	 */
	@Nonnull
	OperationValidationReport createUser(CreateUserParams params);

	/**
	 * @return whether the user exists and the comment is valid
	 */
	@Nonnull
	OperationValidationReport updateUserComment(String user, @Nullable String comment);
}
