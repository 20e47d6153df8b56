package com._1c.installer.logic.session.host;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Validators accept null input by contract and answer with an Optional: empty means valid,
 * otherwise it holds a localized message. isUserExists needs a non-null name under the
 * package-wide default.
 */
@ThreadSafe
public interface IUserService
{

    /**
     * Checks if a user with the given username exists.
     *
     * @return <code>true</code> if user exists
     */
    boolean isUserExists(String userName);

    /**
     * Validates username.
     *
     * @return Empty if <code>userName</code> is valid or a localized reason message otherwise.
     */
    @Nonnull
    Optional<String> validateUsername(@Nullable String userName);

    /**
     * Validates user password.
     *
     * @return Empty if <code>password</code> is valid or a localized reason message otherwise.
     */
    @Nonnull
    Optional<String> validatePassword(@Nullable String password);

    /**
     * Validates user description.
     *
     * @return Empty if <code>userDescription</code> is valid or a localized reason message otherwise.
     */
    @Nonnull
    Optional<String> validateUserDescription(@Nullable String userDescription);

    /**
     * Validates user group name.
     *
     * @return Empty if <code>groupName</code> is valid or a localized reason message otherwise.
     */
    @Nonnull
    Optional<String> validateGroupName(@Nullable String groupName);

}
