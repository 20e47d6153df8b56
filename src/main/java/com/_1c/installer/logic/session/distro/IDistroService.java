package com._1c.installer.logic.session.distro;

import com._1c.installer.logic.session.install.ProductInstallationParams;
import com._1c.installer.logic.session.install.ProductModificationParams;
import com._1c.installer.model.distro.distro.DistroInfo;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.packaging.model.shared.ProductKey;

import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Provides access to current products distro parameters such as checking for products
 * presence in the distr and signature.
 */
@ThreadSafe
public interface IDistroService
{
    /**
     * Gets the {@link DistroInfo} for the distro that is being installed.
     */
    @Nonnull
    Optional<DistroInfo> getDistroInfo();

    /**
     * Checks whether distro currently being installed can be found.
     */
    boolean isDistroFound();

    /**
     * Gets {@link DistroProductInfo} for all products from the AvailableProducts model list.
     */
    @Nonnull
    List<DistroProductInfo> getProducts();

    /**
     * Gets {@link DistroProductInfo} for products from the DefaultProducts model list.
     */
    @Nonnull
    List<DistroProductInfo> getDefaultProducts();

    /**
     * Runs signature validation for the given products and their components.
     * For each entity, corresponding {@code onXxxOk} callback is called if entity files
     * are signed. Otherwise, {@code onXxxWarning} callback is called.
     *
     * @param products set of products to install to check
     * @param modifyProducts set of products to modify to check
     * @param listener validation callback handler
     */
    void signatureValidationDetails(Set<ProductInstallationParams> products,
            Set<ProductModificationParams> modifyProducts,
            IDistroSignatureValidationListener listener);

    /**
     * Searches in the distro for products with specified name, version and platform.
     */
    @Nonnull
    Set<DistroProductInfo> findDistroProductInfos(
            String productId, @Nullable String productVersion, @Nullable String productArch);

    /**
     * Searches the components named name within the given distro product; version is optional and
     * may be null. The result is a non-null set, unlike getProduct, which throws
     * IllegalArgumentException for an unknown product. Callers that need exactly one component
     * must handle both an empty set and several matches.
     */
    @Nonnull
    Set<DistroComponentInfo> findDistroComponentInfos(
            ProductKey product, String name, @Nullable String version);

    /**
     * Searches in the distro for product with specified {@link ProductKey} or throws {@link IllegalArgumentException}
     * if it was not found.
     */
    @Nonnull
    DistroProductInfo getProduct(ProductKey product);

    /**
     * Searches for file by filename in the specified product and returns file URL if found.
     *
     * @param product source product identity
     * @param filename file name to search for
     */
    @Nonnull Optional<URL> getFileUrl(ProductKey product, String filename);

}
