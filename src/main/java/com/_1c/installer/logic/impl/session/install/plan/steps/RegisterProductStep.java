package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.ProductInstallationParams;
import com._1c.installer.model.distro.distro.DistroInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.packaging.inventory.IMutableDistro;
import com._1c.packaging.inventory.IMutableInventoryVersion;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

/**
 * Register product, product locale and product components in central inventory metadata
 */
class RegisterProductStep extends AbstractProductRegistrationStep {

    /**
     * Supplies the product key and the selected components.
     */
    private final ProductInstallationParams installParams;

    RegisterProductStep(CentralInventory centralInventory, IDistroDataService distroDataService,
        ProductInstallationParams installParams, String productName) {
        super(IMessagesList.Messages.registerProductStepDescription(productName), true, centralInventory, productName, distroDataService);
        this.installParams = installParams;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(IMessagesList.Messages.registerProductStep(productName));
    }

    @Override
    protected void describeApplyResult() {
        // Uses the base step's interrupted state, which doApply marks by calling interrupt() when
        // component registration is interrupted.
        if (isInterrupted()) {
            setApplyStatusDescription(IMessagesList.Messages.registerProductStepInterrupted(productName));
        } else {
            setApplyStatusDescription(IMessagesList.Messages.registerProductStepCompleted(productName));
        }
    }

    @Override
    protected void describeApplyFailure(Throwable e) {
        if (e instanceof InterruptedException) {
            setApplyStatusDescription(IMessagesList.Messages.registerProductStepInterrupted(productName));
        } else {
            setApplyStatusDescription(IMessagesList.Messages.registerProductStepFailed(productName));
        }
    }

    @Override
    protected void describeRollbackResult() {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.registerProductStepRolledback());
    }

    @Override
    protected void doApply(IInstallationListener listener) {
        // The distro info is read before the lock is taken.
        DistroInfo distroInfo = distroDataService.getDistroInfo();
        synchronized (centralInventory) {
            IMutableInventoryVersion editingVersion = centralInventory.getEditingVersion();
            Preconditions.checkState(editingVersion != null,
                "There is no editing version in an inventory.Steps were planned incorrectly or CreateInventoryVersionStep failed.");
            // Every distro language is registered as a locale before the distro and product
            // entries are touched.
            distroInfo.getLanguages().forEach(lang -> editingVersion.getMutableMetadata().registerLocale(lang));
            IMutableDistro distro = editingVersion.getMutableMetadata().installDistroIfAbsent(distroInfo.getDistroKey());

            ProductKey productKey = installParams.getKey();
            DistroProductInfo productInfo = distroDataService.getProduct(productKey);
            // The attributes are built even when the product already exists, but orElseGet below
            // uses them only when the distro has no product with this key.
            IMutableProduct.IRequiredAttributes attributes = IMutableProduct.attributesBuilder()
                .copyrightPeriod(productInfo.getCopyrightPeriod())
                .ownSize(productInfo.getOwnSize())
                .build();
            IMutableProduct product = distro.getMutableProduct(productKey).orElseGet(() -> distro.installProductIfAbsent(productKey, attributes));
            registerProduct(editingVersion, productInfo, product);
            // Components are registered last, so an interruption here leaves the locales, distro,
            // product and product details already written.
            try {
                registerProductComponents(editingVersion, productInfo, product, installParams.getSelectedComponents());
            } catch (InterruptedException ex) {
                logInterruption(); //complete product registration although installation is cancelled
                // Marks the step as interrupted, so describeApplyResult picks the interrupted text
                // while doApply still returns normally.
                interrupt();
            }
        }
    }

    @Override
    protected void doRollback(IInstallationListener listener) {
        super.doRollback(listener);
    }

}
