package com._1c.installer.logic.session.host;

import com._1c.installer.model.distro.link.DistroLinkInfo;
import com._1c.installer.model.installed.DiskConsumption;
import com._1c.installer.model.installed.InstalledComponentInfo;
import com._1c.installer.model.installed.InstalledLinkInfo;
import com._1c.installer.model.installed.InstalledProductInfo;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;

import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Implementations must accept calls from several threads; calculateDiskConsumption also completes
 * asynchronously.
 */
@ThreadSafe
public interface ITargetHostService
{
    @Nonnull
    List<InstalledProductInfo> getInstalledProducts();

    /**
     * Empty when no product with this key is installed.
     */
    Optional<InstalledProductInfo> getInstalledProduct(ProductKey key);

    /**
     * Returns list of {@link InstalledComponentInfo} instances describing all installed components in specified
     * {@code product}. If the product is not installed it returns an empty list.
     *
     * @param product a {@link ProductKey} instance to query for installed components
     */
    @Nonnull
    List<InstalledComponentInfo> getInstalledComponents(ProductKey product);

    /**
     * Returns an {@link InstalledComponentInfo} instance describing installed component
     * in specified product and component key, if any.
     *
     * @param product a {@link ProductKey} instance to query for installed components
     * @param component a {@link ComponentKey} component name
     */
    @Nonnull
    Optional<InstalledComponentInfo> getInstalledComponent(ProductKey product, ComponentKey component);

    /**
     * Checks installed state only; getInstalledProduct returns the same answer together with the
     * product info.
     */
    boolean isProductInstalled(ProductKey key);

    /**
     * Current products home on the target; before offering another path, check
     * canChangeProductsHome and validateProductsHome.
     */
    @Nonnull
    Path getProductsHome();

    /**
     * Tests if products home can be changed by user.
     */
    boolean canChangeProductsHome();

    /**
     * Validates if {@code path} is a valid home choice.
     *
     * @param path products home path to test
     * @return empty {@link Optional} if validation is successful,
     *          the reason for failure otherwise
     */
    @Nonnull
    Optional<String> validateProductsHome(Path path);

    /**
     * Calculates {@code DiskConsumption} for the given {@code request}.
     */
    @Nonnull
    CompletableFuture<DiskConsumption> calculateDiskConsumption(DiskConsumptionRequest request);

    /**
     * Searches in the target system for installed components
     * with specified product code, component code and optional version.
     */
    @Nonnull
    List<InstalledComponentInfo> findInstalledComponents(
            ProductKey productKey, String componentId, @Nullable String componentVersion);

    /**
     * Searches in the target system for installed products with specified code (and version and platform).
     */
    @Nonnull
    List<InstalledProductInfo> findInstalledProducts(
            String productId, @Nullable String productVersion, @Nullable String productArch);

    /**
     * Searches for file by filename in the specified **installed** product and returns file URL if found.
     *
     * @param product source product identity
     * @param filename file name to search for
     */
    @Nonnull Optional<URL> getFileUrl(ProductKey product, String filename);

    /**
     * Converts {@link DistroLinkInfo} to {@link InstalledLinkInfo} with location resolved
     * on current target.
     */
    @Nonnull
    InstalledLinkInfo resolveLink(DistroLinkInfo link);

    /**
     * @return true if {@code productKey} can be uninstalled from this host.
     */
    boolean canBeUninstalled(ProductKey productKey);
}
