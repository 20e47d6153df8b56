/*
 * Immutable request combining products to install, uninstall and modify, an optional new products
 * home, the directories confirmed for deletion, and two ignore flags. The Builder keeps each
 * action in a map keyed by ProductKey and refuses a key already present in any of the three maps,
 * so a product takes part in at most one action. build requires at least one action, then the
 * private constructor copies the maps' values into immutable sets. The query methods scan those
 * sets by key.
 */
package com._1c.installer.logic.session.install;

import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Запрос на выполнение действий с продуктами 1С: установку, удаление и модификацию.
 */
@Immutable
public final class InstallationActionRequest {

    /**
     * The three sets are disjoint by product key, because the Builder rejects any key already used
     * by another action.
     */
    private final ImmutableSet<ProductInstallationParams> toInstall;
    private final ImmutableSet<ProductUninstallationParams> toUninstall;
    private final ImmutableSet<ProductModificationParams> toModify;

    /**
     * Never null itself: an empty Optional stands for the builder never having been given a path.
     */
    private final Optional<Path> productsHome;
    private final ImmutableSet<Path> confirmToDelete;

    /**
     * Both flags default to false unless the builder sets them.
     */
    private final boolean ignoreSignatureWarnings;
    private final boolean ignoreHardwareChecks;

    /**
     * Начать постройку запроса
     */
    public static Builder builder() {
        return new Builder();
    }

    private InstallationActionRequest(Builder b) {
        // ImmutableSet.copyOf iterates in the LinkedHashMap's order, so the sets keep the order of
        // the requestX calls. Because these are copies, later changes to the builder do not affect
        // this instance.
        this.toInstall = ImmutableSet.copyOf(b.toInstall.values());
        this.toUninstall = ImmutableSet.copyOf(b.toUninstall.values());
        this.toModify = ImmutableSet.copyOf(b.toModify.values());
        this.productsHome = Optional.ofNullable(b.productsHome);
        // The source is a HashSet, so the iteration order of the confirmed directories is
        // unspecified.
        this.confirmToDelete = ImmutableSet.copyOf(b.confirmToDelete);
        this.ignoreSignatureWarnings = b.ignoreSignatureWarnings;
        this.ignoreHardwareChecks = b.ignoreHardwareChecks;
    }

    /**
     * @return продукты, запрошенные к установке
     */
    @Nonnull
    public ImmutableSet<ProductInstallationParams> getProductsToInstall() {
        return toInstall;
    }

    /**
     * @return продукты, запрошенные к модификации
     */
    @Nonnull
    public ImmutableSet<ProductModificationParams> getProductsToModify() {
        return toModify;
    }

    /**
     * @return продукты, запрошенные к удалению
     */
    @Nonnull
    public ImmutableSet<ProductUninstallationParams> getProductsToUninstall() {
        return toUninstall;
    }

    /**
     * Проверка, что в запросе на действие запрошено указанное издание
     *
     * @param key проверяемое издание
     *
     * @return {@code true} если указанное издание планируется к установке, {@code false} иначе
     */
    public boolean plannedToInstall(ProductKey key) {
        // A null key fails fast with IllegalArgumentException rather than silently matching
        // nothing.
        Preconditions.checkArgument(key != null, "key must not be null");

        // Linear scan comparing keys with equals; at most one entry can match because keys are
        // unique per set.
        return toInstall.stream()
                .anyMatch(params -> params.getKey().equals(key));
    }

    /**
     * Проверка, что в запросе на действие запрошено указанное издание
     *
     * @param key проверяемое издание
     *
     * @return {@code true} если указанное издание планируется к удалению, {@code false} иначе
     */
    public boolean plannedToUninstall(ProductKey key) {
        Preconditions.checkArgument(key != null, "key must not be null");

        return toUninstall.stream()
                .anyMatch(params -> params.getKey().equals(key));
    }

    /**
     * Проверка, что в запросе на действие запрошено указанное издание
     *
     * @param key проверяемое издание
     *
     * @return {@code true} если указанное издание планируется к модификации, {@code false} иначе
     */
    public boolean plannedToModify(ProductKey key) {
        Preconditions.checkArgument(key != null, "key must not be null");

        return toModify.stream()
                .anyMatch(params -> params.getKey().equals(key));
    }

    /**
     * Returns a fresh mutable HashSet holding every install key plus the modify keys whose params
     * report components to install. For example, install A, modify B with new components and
     * modify C without yields {A, B}. Uninstall keys never appear.
     */
    @Nonnull
    public Set<ProductKey> getProductsWithComponentsToBeInstalled() {
        Set<ProductKey> result = new HashSet<>();

        toInstall.stream()
                .map(ProductInstallationParams::getKey)
                .forEach(result::add);

        toModify.stream()
                .filter(ProductModificationParams::hasComponentsToInstall)
                .map(ProductModificationParams::getKey)
                .forEach(result::add);

        return result;
    }

    /**
     * Returns true exactly when getProductsWithComponentsToBeInstalled would be non-empty, and
     * stops at the first match instead of building the set.
     */
    public boolean hasProductsToInstall() {
        return !toInstall.isEmpty()
                || toModify.stream().anyMatch(ProductModificationParams::hasComponentsToInstall);
    }

    /**
     * @return новое расположение для продуктов, или {@code Optional.empty()} если используется старое
     */
    @Nonnull
    public Optional<Path> getProductsHome() {
        return productsHome;
    }

    /**
     * @return Каталоги, для которых подтверждено удаление.
     */
    @Nonnull
    public ImmutableSet<Path> getConfirmedDirectoriesToDelete() {
        return confirmToDelete;
    }

    public boolean isIgnoreSignatureWarnings() {
        return ignoreSignatureWarnings;
    }

    public boolean isIgnoreHardwareChecks() {
        return ignoreHardwareChecks;
    }

    @Override
    public String toString() {
        // An empty productsHome prints as "default".
        return "{" +
                "productsHome=" + productsHome.map(Object::toString).orElse("default") +
                ", toUninstall=" + toUninstall +
                ", toInstall=" + toInstall +
                ", toModify=" + toModify +
                ", confirmToDelete=" + confirmToDelete +
                ", ignoreSignatureWarnings=" + ignoreSignatureWarnings +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        InstallationActionRequest that = (InstallationActionRequest) o;
        // Compares all seven fields. ImmutableSet equality is set equality, so two requests built
        // with the same products in a different call order are equal.
        return ignoreSignatureWarnings == that.ignoreSignatureWarnings
                && ignoreHardwareChecks == that.ignoreHardwareChecks
                && Objects.equals(toInstall, that.toInstall)
                && Objects.equals(toUninstall, that.toUninstall)
                && Objects.equals(toModify, that.toModify)
                && Objects.equals(productsHome, that.productsHome)
                && Objects.equals(confirmToDelete, that.confirmToDelete);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, which keeps the two consistent.
        return Objects.hash(
                toInstall, toUninstall, toModify, productsHome, confirmToDelete, ignoreSignatureWarnings,
                ignoreHardwareChecks
        );
    }

    /**
     * Построитель запроса
     */
    public static final class Builder {
        /**
         * Keying by ProductKey lets each request method detect in constant time whether a product
         * is already taken by any action.
         */
        private Map<ProductKey, ProductInstallationParams> toInstall = new LinkedHashMap<>();
        private Map<ProductKey, ProductUninstallationParams> toUninstall = new LinkedHashMap<>();
        private Map<ProductKey, ProductModificationParams> toModify = new LinkedHashMap<>();
        private Path productsHome;
        /**
         * Filled only through confirmDirectoriesDeletion, which validates every entry.
         */
        private Set<Path> confirmToDelete = new HashSet<>();
        private boolean ignoreSignatureWarnings;
        private boolean ignoreHardwareChecks;

        private Builder() {
        }

        /**
         * Checks all three maps before inserting and names the action that already holds the key.
         * For example, requestUninstall(A) followed by requestInstall(A) throws "already selected
         * for uninstallation". Because put comes last, a rejected call leaves the builder
         * unchanged.
         */
        public Builder requestInstall(ProductInstallationParams params) {
            Preconditions.checkArgument(params != null, "params must not be null");

            ProductKey key = params.getKey();
            if (toInstall.containsKey(key)) {
                throw new IllegalArgumentException("Product " + key + " already selected for installation");
            }
            if (toUninstall.containsKey(key)) {
                throw new IllegalArgumentException("Product " + key + " already selected for uninstallation");
            }
            if (toModify.containsKey(key)) {
                throw new IllegalArgumentException("Product " + key + " already selected for modification");
            }
            this.toInstall.put(key, params);
            return this;
        }

        /**
         * Applies the same three-way duplicate check as requestInstall, storing into the uninstall
         * map.
         */
        public Builder requestUninstall(ProductUninstallationParams params) {
            Preconditions.checkArgument(params != null, "params must not be null");

            ProductKey key = params.getKey();
            if (toInstall.containsKey(key)) {
                throw new IllegalArgumentException("Product " + key + " already selected for installation");
            }
            if (toUninstall.containsKey(key)) {
                throw new IllegalArgumentException("Product " + key + " already selected for uninstallation");
            }
            if (toModify.containsKey(key)) {
                throw new IllegalArgumentException("Product " + key + " already selected for modification");
            }
            this.toUninstall.put(key, params);
            return this;
        }

        /**
         * Applies the same three-way duplicate check, storing into the modify map.
         */
        public Builder requestModify(ProductModificationParams params) {
            Preconditions.checkArgument(params != null, "params must not be null");

            ProductKey key = params.getKey();
            if (toInstall.containsKey(key)) {
                throw new IllegalArgumentException("Product " + key + " already selected for installation");
            }
            if (toUninstall.containsKey(key)) {
                throw new IllegalArgumentException("Product " + key + " already selected for uninstallation");
            }
            if (toModify.containsKey(key)) {
                throw new IllegalArgumentException("Product " + key + " already selected for modification");
            }
            this.toModify.put(key, params);
            return this;
        }

        /**
         * Null is rejected, so once a path is set it cannot be reset to the default through this
         * builder.
         */
        public Builder changeProductsHome(Path productsHome) {
            Preconditions.checkArgument(productsHome != null, "productsHome must not be null");

            this.productsHome = productsHome;
            return this;
        }

        /**
         * Replaces the previous confirmation set instead of adding to it. The clear runs before
         * validation, so if a null or relative path throws partway through, the set keeps only the
         * entries accepted before that path.
         */
        public Builder confirmDirectoriesDeletion(Set<Path> paths) {
            Preconditions.checkArgument(paths != null, "paths must not be null");
            confirmToDelete.clear();

            for (Path p : paths) {
                Preconditions.checkArgument(p != null, "paths must not contain null values");
                Preconditions.checkArgument(p.isAbsolute(), "paths must not contain relative paths: %s", p);

                confirmToDelete.add(p);
            }
            return this;
        }

        /**
         * Sets the flag to true, while setIgnoreSignatureWarnings can set either value; whichever
         * of the two is called last wins.
         */
        public Builder confirmSignatureWarningsIgnorance() {
            this.ignoreSignatureWarnings = true;
            return this;
        }

        public Builder setIgnoreSignatureWarnings(boolean ignore) {
            this.ignoreSignatureWarnings = ignore;
            return this;
        }

        /**
         * Works like the signature pair: the last call of this method or setIgnoreHardwareChecks
         * decides the flag.
         */
        public Builder confirmHardwareChecksIgnorance() {
            this.ignoreHardwareChecks = true;
            return this;
        }

        public Builder setIgnoreHardwareChecks(boolean ignore) {
            this.ignoreHardwareChecks = ignore;
            return this;
        }

        @Nonnull
        public InstallationActionRequest build() {
            // Only the action maps are mandatory; productsHome, confirmations and flags may all
            // stay at their defaults. An empty request fails with IllegalStateException.
            Preconditions.checkState(
                    !toInstall.isEmpty() || !toUninstall.isEmpty() || !toModify.isEmpty(),
                    "Nothing selected to install/uninstall/modify"
            );

            return new InstallationActionRequest(this);
        }
    }
}
