/*
 * An immutable request naming the products and components whose disk use should be counted, plus
 * an optional products home path. Callers add per-product params to a Builder, which keys them by
 * product key so each product can be added only once. build() then copies them into an immutable
 * set and drops every product whose selected component set is empty. getComponentsToInstall
 * flattens the selected components of the remaining products into one set.
 */
package com._1c.installer.logic.session.host;

import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class DiskConsumptionRequest
{
    private final ImmutableSet<ProductInstallationDiskParams> toInstall;
    /**
     * A path to products home; {@code null} if not set.
     */
    private final Path productsHome;

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Because of this filter, a request can hold fewer products than were added. For example,
     * adding product A with components {x} and product B with none leaves only A, and
     * hasProductsToInstall() is false if every added product had no components.
     */
    private DiskConsumptionRequest(Builder builder)
    {
        // products without selected components are dropped
        toInstall = ImmutableSet.copyOf(builder.toInstall.values().stream()
            .filter(ProductInstallationDiskParams::hasSelectedComponents)
            .collect(Collectors.toSet()));
        productsHome = builder.productsHome;
    }

    @Nonnull
    public ImmutableSet<ProductInstallationDiskParams> getProductsToInstall()
    {
        return toInstall;
    }

    @Nonnull
    public Set<ComponentKey> getComponentsToInstall()
    {
        // A new set is built on each call. Keys selected in several products appear once, under
        // the usual set equality.
        return toInstall.stream()
                .flatMap(p -> p.getSelectedComponents().stream())
                .collect(Collectors.toSet());
    }

    public boolean hasProductsToInstall()
    {
        return !toInstall.isEmpty();
    }

    @Nullable
    public Path getProductsHome()
    {
        return productsHome;
    }

    public static final class Builder
    {
        private Map<ProductKey, ProductInstallationDiskParams> toInstall = new LinkedHashMap<>();
        private Path productsHome;

        private Builder()
        {}

        public Builder requestInstall(ProductInstallationDiskParams params)
        {
            Preconditions.checkArgument(params != null, "params must not be null");
            ProductKey key = params.getKey();
            // A second params object for the same product key is rejected rather than replacing
            // the first one.
            if (toInstall.containsKey(key))
                throw new IllegalArgumentException("Product " + key + " already selected for installation");
            toInstall.put(key, params);
            return this;
        }

        public Builder setProductsHome(@Nullable Path productsHome)
        {
            this.productsHome = productsHome;
            return this;
        }

        @Nonnull
        public DiskConsumptionRequest build()
        {
            return new DiskConsumptionRequest(this);
        }
    }
}
