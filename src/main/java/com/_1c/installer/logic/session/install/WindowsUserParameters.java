/*
 * Holds the name, optional password and description, and requested action for a local Windows
 * user, exposed through IUserParameters. A Builder validates the name and action both when set and
 * again in build, then passes itself to the package-private constructor, which copies the four
 * fields.
 */
package com._1c.installer.logic.session.install;

import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

/**
 * Параметры локального пользователя Windows
 */
public class WindowsUserParameters implements IUserParameters {
    private final UserAction userAction;
    private final String name;
    private final String password;
    private final String description;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Package-private and without checks of its own; build ensures the name is non-empty and the
     * action non-null before this runs.
     */
    WindowsUserParameters(Builder builder) {
        this.name = builder.name;
        this.password = builder.password;
        this.description = builder.description;
        this.userAction = builder.userAction;
    }

    /**
     * Cannot throw for an instance made by build, since userAction is then non-null.
     */
    public boolean isCreate() {
        return userAction.equals(UserAction.CREATE);
    }

    public boolean isUpdate() {
        return userAction.equals(UserAction.UPDATE);
    }

    @Nonnull
    @Override
    public String getName() {
        return name;
    }

    @Nullable
    @Override
    public String getPassword() {
        return password;
    }

    @Nullable
    @Override
    public String getDescription() {
        return description;
    }

    @Nonnull
    @Override
    public UserAction getAction() {
        return userAction;
    }

    public static final class Builder {
        private UserAction userAction;
        private String name;
        private String password;
        private String description;

        private Builder() {
        }

        @Nonnull
        public Builder setName(String name) {
            checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");
            this.name = name;
            return this;
        }

        @Nonnull
        public Builder setPassword(@Nullable String password) {
            this.password = password;
            return this;
        }

        @Nonnull
        public Builder setDescription(@Nullable String description) {
            this.description = description;
            return this;
        }

        @Nonnull
        public Builder setAction(@Nonnull UserAction userAction) {
            checkArgument(userAction != null, "userAction must not be null");
            this.userAction = userAction;
            return this;
        }

        @Nonnull
        public WindowsUserParameters build() {
            // Setters already reject bad values, so these checks catch fields never set, such as
            // build called right after builder().
            checkState(!Strings.isNullOrEmpty(name), "name is not set");
            checkState(userAction != null, "userAction is not set");
            return new WindowsUserParameters(this);
        }
    }
}
