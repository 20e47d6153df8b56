/*
 * Describes a request to remove selected components of one installed product. A Builder collects
 * the product identity, part by part or from an existing ProductKey, plus a non-empty component
 * set; build checks every part and passes the builder to the private constructor, which joins the
 * parts into a key and copies the set into an unmodifiable one. The id, version, OS and
 * architecture getters read back through that key.
 */
package com._1c.installer.logic.session.install;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

/**
 * Параметры удаления продукта
 */
@Immutable
public final class ProductUninstallationParams {
    private final ProductKey key;
    /**
     * The constructor sets this to false and the builder has no setter for it.
     */
    private final boolean installedForUser;
    private final Set<ComponentKey> selectedComponents;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Reached only through build, so all identity parts are set and selectedComponents is
     * non-empty; the copy means changes to the caller's set after build are not seen.
     */
    private ProductUninstallationParams(Builder b) {
        this.key = new ProductKey(b.id, b.version, b.osType, b.architecture);
        this.selectedComponents = ImmutableSet.copyOf(b.selectedComponents);
        this.installedForUser = false;
    }

    /**
     * Delegates to the key, so it returns the value from setId or setKey, whichever ran last.
     */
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

    public boolean isInstalledForUser() {
        return this.installedForUser;
    }

    @Nonnull
    public Set<ComponentKey> getSelectedComponents() {
        return selectedComponents;
    }

    @Override
    public String toString() {
        return "ProductUninstallationParams{" +
                "key=" + key +
                ", installedForUser=" + installedForUser +
                ", selectedComponents=" + selectedComponents +
                '}';
    }

    public static final class Builder {
        private String id;
        private SemanticVersion version;
        private OsType osType;
        private Architecture architecture;
        private Set<ComponentKey> selectedComponents;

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
         * Fills all four identity parts at once; a null key is rejected here rather than at build.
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
         * Unlike the modification builder, null or an empty set is refused immediately with
         * IllegalArgumentException; the reference is stored and copied only in build.
         */
        public Builder setSelectedComponents(Set<ComponentKey> components) {
            checkArgument(components != null && !components.isEmpty(), "components must be not null and not empty");
            this.selectedComponents = components;
            return this;
        }

        public ProductUninstallationParams build() {
            checkState(!Strings.isNullOrEmpty(this.id), "ID must be set");
            checkState(this.version != null, "version must be set");
            checkState(this.osType != null, "os must be set");
            checkState(this.architecture != null, "architecture must be set");
            // Checked again because build can be called without ever calling
            // setSelectedComponents; the message names the product key made from the already
            // validated parts.
            checkState(this.selectedComponents != null && !this.selectedComponents.isEmpty(),
                    "selectedComponents must be not null and not empty for " + new ProductKey(this.id, this.version, this.osType, this.architecture));
            return new ProductUninstallationParams(this);
        }

    }
}
