// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.user.linux;

import com._1c.chassis.os.user.IUserDataValidator;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Linux users and groups. Failures throw {@link com._1c.chassis.os.user.UserManagementException}.
 */
public interface ILinuxUserService
{
	boolean isUserExists(String user);

	boolean isGroupExists(String group);

	/**
	 * Creates a user; the primary and additional groups must exist, the user must not.
	 */
	void createUser(CreateUserParams params);

	void deleteUser(String user);

	void createGroup(CreateGroupParams params);

	/**
	 * Deletes a group that is no user's primary group.
	 */
	void deleteGroup(String group);

	/**
	 * Adds the user to the groups, which must exist.
	 *
	 * @return the groups the user was not in before
	 */
	@Nonnull
	Set<String> addUserToGroups(String user, Set<String> groups);

	/**
	 * Removes the user from those of the groups that have it.
	 */
	void removeUserFromGroups(String user, Set<String> groups);

	/**
	 * @return the comment (GECOS field), empty if none
	 */
	@Nonnull
	String getUserComment(String user);

	/**
	 * Sets the comment; {@code null} clears it.
	 */
	void updateUserComment(String user, @Nullable String comment);

	@Nonnull
	ILinuxUserOperationsValidator getOperationsValidator();

	@Nonnull
	IUserDataValidator getDataValidator();
}
