/*
 * Immutable parameters for installing one product: a ProductKey built from id, version, OS type
 * and architecture, a non-empty set of selected components, and optional user parameters. The
 * Builder accepts the key parts one by one or all together through setKey. build verifies each
 * part and the component set, throwing IllegalStateException on the first that is missing. The id,
 * version, OS and architecture getters all delegate to the assembled key, and installForUser is
 * fixed regardless of builder input.
 */
package com._1c.installer.logic.session.install;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Параметры установки продукта 1С.
 */
@Immutable
public final class ProductInstallationParams {

    private final ProductKey key;
    private final boolean installForUser;
    private final Set<ComponentKey> selectedComponents;
    private final IUserParameters userParameters;

    /**
     * Начать постройку параметров установки продукта
     */
    public static Builder builder() {
        return new Builder();
    }

    private ProductInstallationParams(Builder b) {
        // The key is assembled once here from the four builder fields, which build has already
        // checked for presence.
        this.key = new ProductKey(b.id, b.version, b.osType, b.architecture);
        // The Builder has no setter for this flag, so isInstallForUser can only return false.
        this.installForUser = false; // Всегда false
        // Copying means later changes to the caller's set do not affect this instance.
        this.selectedComponents = ImmutableSet.copyOf(b.selectedComponents);
        // Kept as given without copying; null means no user parameters were supplied.
        this.userParameters = b.userParameters;
    }

    @Nonnull
    public String getId() {
        return key.getId();
    }

    @Nonnull
    public SemanticVersion getVersion() {
        return key.getVersion();
    }

    @Nonnull
    public OsType getOsType() {
        return key.getOsType();
    }

    @Nonnull
    public Architecture getArchitecture() {
        return key.getArchitecture();
    }

    @Nonnull
    public ProductKey getKey() {
        return key;
    }

    /**
     * @return {@code true} если нужно производить установку для пользователя, а не для всех сразу
     */
    public boolean isInstallForUser() {
        return installForUser;
    }

    /**
     * @return параметры создания или изменения пользователя
     */
    @Nullable
    public IUserParameters getUserParameters() {
        return userParameters;
    }

    /**
     * @return компоненты, которые следует установить в продукт
     */
    @Nonnull
    public Set<ComponentKey> getSelectedComponents() {
        return selectedComponents;
    }

    @Override
    public String toString() {
        return "{" +
                "key=" + key +
                ", installForUser=" + installForUser +
                ", components=" + selectedComponents +
                '}';
    }

    /**
     * Построитель для параметров установки продукта
     */
    public static final class Builder {
        private String id;
        private SemanticVersion version;
        private OsType osType;
        private Architecture architecture;
        private Set<ComponentKey> selectedComponents;
        private IUserParameters userParameters;

        private Builder() {
        }

        public Builder setId(String id) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id must not be null or empty");
            this.id = id;
            return this;
        }

        public Builder setVersion(SemanticVersion version) {
            Preconditions.checkArgument(version != null, "version must not be null");
            this.version = version;
            return this;
        }

        public Builder setOsType(OsType osType) {
            Preconditions.checkArgument(osType != null, "osType must not be null");
            this.osType = osType;
            return this;
        }

        public Builder setArchitecture(Architecture architecture) {
            Preconditions.checkArgument(architecture != null, "architecture must not be null");
            this.architecture = architecture;
            return this;
        }

        /**
         * Overwrites all four key parts at once. A later setId, setVersion, setOsType or
         * setArchitecture call overrides a single part, so setKey(k) followed by setVersion(v2)
         * gives a key with v2 and k's other three parts.
         */
        public Builder setKey(ProductKey key) {
            Preconditions.checkArgument(key != null, "key must not be null");
            this.id = key.getId();
            this.version = key.getVersion();
            this.osType = key.getOsType();
            this.architecture = key.getArchitecture();
            return this;
        }

        public Builder setSelectedComponents(Set<ComponentKey> components) {
            // An empty set is refused here, and build checks again because this setter may never
            // have been called.
            Preconditions.checkArgument(components != null && !components.isEmpty(),
                    "components must be not null and not empty"
            );
            this.selectedComponents = components;
            return this;
        }

        /**
         * Null is accepted and clears any previously set user parameters.
         */
        public Builder setUserInfo(@Nullable IUserParameters userParameters) {
            this.userParameters = userParameters;
            return this;
        }

        /**
         * Any missing field causes an IllegalStateException naming it.
         */
        public ProductInstallationParams build() {
            Preconditions.checkState(!Strings.isNullOrEmpty(id), "ID must be set");
            Preconditions.checkState(version != null, "version must be set");
            Preconditions.checkState(osType != null, "os must be set");
            Preconditions.checkState(architecture != null, "architecture must be set");
            // The message, including the new ProductKey, is built before checkState runs, even
            // when the check passes. The four preceding checks guarantee its parts are set by
            // then, so their order matters.
            Preconditions.checkState(selectedComponents != null && !selectedComponents.isEmpty(),
                    "selectedComponents must be not null and not empty for " +
                            new ProductKey(id, version, osType, architecture)
            );

            return new ProductInstallationParams(this);
        }
    }
}
