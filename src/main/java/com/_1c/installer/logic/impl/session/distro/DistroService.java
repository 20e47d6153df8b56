/*
 * Serves the installer session's queries about the distribution by passing each one to the
 * injected distribution data service, and hands signature checking to the signature status
 * validator. The class keeps no state beyond these two injected collaborators, so every result
 * reflects what the data service reports at the moment of the call. Only getDistroInfo adds logic
 * of its own, turning a missing distribution into an empty Optional.
 */
package com._1c.installer.logic.impl.session.distro;

import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.session.distro.IDistroService;
import com._1c.installer.logic.session.distro.IDistroSignatureValidationListener;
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
import javax.inject.Inject;

public class DistroService implements IDistroService {

    @Inject
    private IDistroDataService distroDataService;

    @Inject
    private DistroSignatureStatusValidator distroSignatureStatusValidator;

    @Override
    @Nonnull
    public Optional<DistroInfo> getDistroInfo() {
        // Existence is checked first so the data service is asked for distribution info only when
        // a distribution is present; otherwise the caller gets Optional.empty().
        return distroDataService.isDistroExists() ? Optional.of(distroDataService.getDistroInfo()) : Optional.empty();
    }

    @Override
    public boolean isDistroFound() {
        return distroDataService.isDistroExists();
    }

    @Override
    @Nonnull
    public List<DistroProductInfo> getProducts() {
        return distroDataService.getProducts();
    }

    @Override
    @Nonnull
    public List<DistroProductInfo> getDefaultProducts() {
        return distroDataService.getDefaultProducts();
    }

    @Override
    public void signatureValidationDetails(Set<ProductInstallationParams> productsToInstall,
            Set<ProductModificationParams> productsToModify, IDistroSignatureValidationListener listener) {
        // Results arrive through listener callbacks, not a return value; when no distribution
        // exists the listener still gets its final all-ok callback.
        distroSignatureStatusValidator.validate(productsToInstall, productsToModify, listener);
    }

    @Override
    @Nonnull
    public Set<DistroProductInfo> findDistroProductInfos(String productId, @Nullable String productVersion,
            @Nullable String productArch) {
        // Version and architecture may be null; how a null value widens the search is left to the
        // data service.
        return distroDataService.findDistroProductInfos(productId, productVersion, productArch);
    }

    @Override
    @Nonnull
    public Set<DistroComponentInfo> findDistroComponentInfos(ProductKey productKey, String componentId,
            @Nullable String componentVersion) {
        return distroDataService.findDistroComponentInfos(productKey, componentId, componentVersion);
    }

    @Override
    @Nonnull
    public DistroProductInfo getProduct(ProductKey key) {
        return distroDataService.getProduct(key);
    }

    @Override
    @Nonnull
    public Optional<URL> getFileUrl(ProductKey productKey, String pathInProduct) {
        return distroDataService.getFileUrl(productKey, pathInProduct);
    }
}
