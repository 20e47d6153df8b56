// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.user.windows;

import com._1c.chassis.os.user.IUserDataValidator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Windows local accounts, their groups and account rights. Names compare without regard to case. Failures throw
 * {@link com._1c.chassis.os.user.UserManagementException}.
 */
public interface IWindowsUserService
{
	boolean isUserExists(String user);

	/**
	 * Creates an account that must not exist yet.
	 */
	void createUser(UserInfo1 user);

	void deleteUser(String user);

	/**
	 * @return the comment, empty if none
	 */
	@Nonnull
	String getUserComment(String user);

	/**
	 * Sets the comment; {@code null} clears it.
	 */
	void updateUserComment(String user, @Nullable String comment);

	/**
	 * Adds the user to the group; a member already is no error.
	 *
	 * @return {@code true} if the user was not in the group before
	 */
	boolean addUserToGroup(String user, UserGroup group);

	/**
	 * Removes the user from the group; a non-member is no error.
	 */
	void removeUserFromGroup(String user, UserGroup group);

	/**
	 * Grants the right; one already granted is no error.
	 *
	 * @return {@code true} if the right was not granted before
	 */
	boolean addAccountRight(String user, LsaAccountRight right);

	/**
	 * Revokes the right; one not granted is no error.
	 */
	void removeAccountRight(String user, LsaAccountRight right);

	@Nonnull
	IWindowsUserOperationsValidator getOperationsValidator();

	@Nonnull
	IUserDataValidator getDataValidator();
}
