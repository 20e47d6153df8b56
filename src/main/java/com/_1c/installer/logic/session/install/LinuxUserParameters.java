/*
 * Linux-specific user parameters that add a primary group and additional groups to the common
 * IUserParameters data. The Builder stores values as given, checks only that name and action are
 * present, and the constructor applies the defaults. An unset or empty primary group falls back to
 * the user name, and a null additional-groups set becomes an empty immutable set.
 */
package com._1c.installer.logic.session.install;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Параметры создания или обновления пользователей
 */
public class LinuxUserParameters implements IUserParameters {

    private final UserAction userAction;
    private final String name;
    private final String password;
    private final String description;
    private final String primaryGroup;
    private final Set<String> additionalGroups;

    /**
     * Начать постройку параметров пользователя
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Package-private and does no validation of its own; the name and action checks live in
     * Builder.build.
     */
    LinuxUserParameters(Builder builder) {
        this.name = builder.name;
        this.password = builder.password;
        this.description = builder.description;
        // Example: with name "svc" and primaryGroup null or "", getPrimaryGroup returns "svc".
        this.primaryGroup = Strings.isNullOrEmpty(builder.primaryGroup) ?
                this.name : builder.primaryGroup;
        // Copying means later changes to the caller's set are not visible here, and the getter
        // returns an unmodifiable set.
        this.additionalGroups = builder.additionalGroups == null ?
                ImmutableSet.of() : ImmutableSet.copyOf(builder.additionalGroups);
        this.userAction = builder.userAction;
    }

    /**
     * For an instance created through build, userAction is non-null, so the equals call cannot
     * throw.
     */
    public boolean isCreate() {
        return userAction.equals(UserAction.CREATE);
    }

    public boolean isUpdate() {
        return userAction.equals(UserAction.UPDATE);
    }

    @Override
    @Nonnull
    public String getName() {
        return name;
    }

    @Override
    @Nullable
    public String getPassword() {
        return password;
    }

    @Override
    @Nullable
    public String getDescription() {
        return description;
    }

    @Override
    @Nonnull
    public UserAction getAction() {
        return userAction;
    }

    @Nonnull
    public String getPrimaryGroup() {
        return primaryGroup;
    }

    @Nonnull
    public Set<String> getAdditionalGroups() {
        return additionalGroups;
    }

    /**
     * Построитель параметров пользователя
     */
    public static final class Builder {
        private UserAction userAction;
        private String name;
        private String password;
        private String description;
        private String primaryGroup;
        private Set<String> additionalGroups;

        private Builder() {
        }

        @Nonnull
        public Builder setName(String name) {
            // Rejected early here, yet build checks again because setName may never have been
            // called.
            Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");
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
        public Builder setPrimaryGroup(@Nullable String primaryGroup) {
            // Null or empty is accepted here and replaced by the user name at construction.
            this.primaryGroup = primaryGroup;
            return this;
        }

        @Nonnull
        public Builder setAdditionalGroups(@Nullable Set<String> additionalGroups) {
            // Stored by reference until the constructor copies it, so changes to the caller's set
            // before build are still picked up.
            this.additionalGroups = additionalGroups;
            return this;
        }

        @Nonnull
        public Builder setAction(@Nonnull UserAction userAction) {
            Preconditions.checkArgument(userAction != null, "userAction must not be null");
            this.userAction = userAction;
            return this;
        }

        @Nonnull
        public LinuxUserParameters build() {
            // Only name and action are mandatory; password, description and groups may stay null.
            Preconditions.checkState(
                    !Strings.isNullOrEmpty(name),
                    "name is not set"
            );
            Preconditions.checkState(
                    userAction != null,
                    "userAction is not set"
            );

            return new LinuxUserParameters(this);
        }
    }
}
