/*
 * Common user data: a required name and action, plus optional password and description;
 * LinuxUserParameters adds group settings.
 */
package com._1c.installer.logic.session.install;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Параметры создания или обновления пользователей
 */
public interface IUserParameters {

    enum UserAction {
        CREATE,
        UPDATE
    }

    @Nonnull String getName();

    @Nullable String getPassword();

    @Nullable String getDescription();

    @Nonnull UserAction getAction();
}
