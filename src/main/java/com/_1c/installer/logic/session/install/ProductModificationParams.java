/*
 * Describes one requested change to an installed product: the product identity plus sets of
 * components to add and to remove. Callers get a Builder, set the four identity parts one by one
 * or all at once through setKey, attach the component sets, then call build, which validates
 * everything and hands the builder to the private constructor. The resulting object holds copied,
 * unmodifiable sets, so later changes to the caller's sets do not reach it.
 */
package com._1c.installer.logic.session.install;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

/**
 * Параметры модификации продукта: устанавливаемые и удаляемые компоненты
 */
@Immutable
public final class ProductModificationParams {
    /**
     * Combined identity of the product, built from the four builder parts so both ways of setting
     * them end up in the same form.
     */
    private final ProductKey key;
    /**
     * No builder setter feeds this flag; the constructor fixes it to false, so every instance
     * reports false.
     */
    private final boolean installForUser;
    private final Set<ComponentKey> componentsToInstall;
    private final Set<ComponentKey> componentsToUninstall;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Runs only from build, after validation, so the identity parts here are non-null and the two
     * sets are disjoint. ImmutableSet.copyOf takes a snapshot of each set.
     */
    private ProductModificationParams(Builder b) {
        this.key = new ProductKey(b.id, b.version, b.osType, b.architecture);
        this.installForUser = false;
        this.componentsToInstall = ImmutableSet.copyOf(b.componentsToInstall);
        this.componentsToUninstall = ImmutableSet.copyOf(b.componentsToUninstall);
    }

    @Nonnull
    public ProductKey getKey() {
        return this.key;
    }

    public boolean isInstallForUser() {
        return this.installForUser;
    }

    @Nonnull
    public Set<ComponentKey> getComponentsToInstall() {
        return this.componentsToInstall;
    }

    public boolean hasComponentsToInstall() {
        return !componentsToInstall.isEmpty();
    }

    public boolean hasComponentsToUninstall() {
        return !componentsToUninstall.isEmpty();
    }

    @Nonnull
    public Set<ComponentKey> getComponentsToUninstall() {
        return componentsToUninstall;
    }

    @Override
    public String toString() {
        return "{" +
                "key=" + this.key +
                ", installForUser=" + this.installForUser +
                ", componentsToInstall=" + this.componentsToInstall +
                ", componentsToUninstall=" + this.componentsToUninstall +
                '}';
    }

    public static final class Builder {
        private String id;
        private SemanticVersion version;
        private OsType osType;
        private Architecture architecture;
        private Set<ComponentKey> componentsToInstall;
        private Set<ComponentKey> componentsToUninstall;

        private Builder() {
        }

        public Builder setId(String id) {
            checkArgument(!Strings.isNullOrEmpty(id), "id must not be null or empty");
            this.id = id;
            return this;
        }

        public Builder setVersion(SemanticVersion version) {
            checkArgument(version != null, "version must not be null");
            this.version = version;
            return this;
        }

        public Builder setOsType(OsType osType) {
            checkArgument(osType != null, "osType must not be null");
            this.osType = osType;
            return this;
        }

        public Builder setArchitecture(Architecture architecture) {
            checkArgument(architecture != null, "architecture must not be null");
            this.architecture = architecture;
            return this;
        }

        /**
         * Copies all four parts out of an existing key, overwriting earlier single setters; a
         * later single setter can in turn replace one part.
         */
        public Builder setKey(ProductKey key) {
            checkArgument(key != null, "key must not be null");
            this.id = key.getId();
            this.version = key.getVersion();
            this.osType = key.getOsType();
            this.architecture = key.getArchitecture();
            return this;
        }

        /**
         * Null is accepted and treated as an empty set by build; the set is held by reference
         * until build copies it.
         */
        public Builder setComponentsToInstall(@Nullable Set<ComponentKey> components) {
            this.componentsToInstall = components;
            return this;
        }

        public Builder setComponentsToUninstall(@Nullable Set<ComponentKey> components) {
            this.componentsToUninstall = components;
            return this;
        }

        public ProductModificationParams build() {
            checkState(!Strings.isNullOrEmpty(this.id), "ID must be set");
            checkState(this.version != null, "version must be set");
            checkState(this.osType != null, "os must be set");
            checkState(this.architecture != null, "architecture must be set");
            // Null sets become empty so the checks below and the copy in the constructor never see
            // null; the builder keeps these non-null sets if build is called again.
            this.componentsToInstall = this.componentsToInstall != null ? this.componentsToInstall : Collections.emptySet();
            this.componentsToUninstall = this.componentsToUninstall != null ? this.componentsToUninstall : Collections.emptySet();
            // At least one set must be non-empty: install null and uninstall empty both become
            // empty sets and fail here with IllegalStateException.
            checkState(!componentsToInstall.isEmpty() || !componentsToUninstall.isEmpty(), "No modifications requested for " + new ProductKey(id, version, osType, architecture));
            // Guava view of elements present in both sets; with install {A, B} and uninstall {B}
            // it holds B, so the next check fails and names B in its message.
            Sets.SetView<ComponentKey> intersection = Sets.intersection(componentsToInstall, componentsToUninstall);
            checkState(intersection.isEmpty(), "Cannot install and uninstall components simultaneously: " + intersection);
            return new ProductModificationParams(this);
        }
    }
}
