/*
 * Immutable per-product input for a disk consumption estimate: a product key, a for-current-user
 * flag and a set of selected component keys. Callers set the key, and optionally the components,
 * on a Builder. build() insists on the key, and the constructor copies the components into an
 * immutable set, or uses an empty set when none were given.
 */
package com._1c.installer.logic.session.host;

import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class ProductInstallationDiskParams
{
    /**
     * Identity of the target product.
     */
    private final ProductKey key;

    /**
     * Whether the product is installed for current user only.
     */
    private final boolean installForUser;

    /**
     * Components selected for installation.
     */
    private final Set<ComponentKey> selectedComponents;

    public static Builder builder()
    {
        return new Builder();
    }

    private ProductInstallationDiskParams(Builder builder)
    {
        this.key = builder.productKey;
        // Set to false with no builder input, so isInstallForUser returns false for every
        // instance.
        this.installForUser = false;
        // Copying makes later changes to the set given to setSelectedComponents invisible here. A
        // builder whose component setter was never called yields an empty set.
        this.selectedComponents = builder.selectedComponents == null ? ImmutableSet.of()
                : ImmutableSet.copyOf(builder.selectedComponents);
    }

    /**
     * Returns product identity in the form of {@link ProductKey}.
     *
     * @return product identity, never null
     */
    @Nonnull
    public ProductKey getKey()
    {
        return key;
    }

    public boolean isInstallForUser()
    {
        return installForUser;
    }

    /**
     * Returns keys of selected components.
     *
     * @return keys of selected components, never null
     */
    @Nonnull
    public Set<ComponentKey> getSelectedComponents()
    {
        return selectedComponents;
    }

    /**
     * False when no components were set or an empty set was given. DiskConsumptionRequest drops
     * such products when it is built.
     */
    public boolean hasSelectedComponents()
    {
        return !selectedComponents.isEmpty();
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("{key=");
        builder.append(this.key);
        builder.append(", installForUser=");
        builder.append(this.installForUser);
        builder.append(", components=");
        builder.append(this.selectedComponents);
        builder.append('}');
        return builder.toString();
    }

    public static final class Builder
    {
        private ProductKey productKey;
        private Set<ComponentKey> selectedComponents;

        private Builder()
        {}

        public Builder setKey(ProductKey key)
        {
            Preconditions.checkArgument(key != null, "key must not be null");
            this.productKey = key;
            return this;
        }

        public Builder setSelectedComponents(Set<ComponentKey> components)
        {
            Preconditions.checkArgument(components != null, "components must not be null");
            this.selectedComponents = components;
            return this;
        }

        public ProductInstallationDiskParams build()
        {
            // A missing key fails here with IllegalStateException. Null arguments to the setters
            // fail earlier, with IllegalArgumentException.
            Preconditions.checkState(productKey != null, "productKey must be set");
            return new ProductInstallationDiskParams(this);
        }
    }
}
