/*
 * During uninstallation, removes the macOS application registrations that a product had in the
 * previous inventory version. doApply reads both the product and the current products home while
 * holding the centralInventory lock, so both come from one consistent view. It then calls the
 * unregister action after the lock is released. The step does nothing when there is no previous
 * version, when the product is absent from it, or when the product has no macOS applications.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.UnregisterMacosApplicationsAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.ProductUninstallationParams;
import com._1c.packaging.inventory.IInstalledMacosApplicationsContainer;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.Optional;

class UnregisterProductMacosApplicationsStep extends AbstractStep {

    private final CentralInventory centralInventory;
    private final IInventoryOperations inventoryOperations;
    private final UnregisterMacosApplicationsAction action;
    private final ProductUninstallationParams params;
    private final String productName;

    UnregisterProductMacosApplicationsStep(
            CentralInventory centralInventory,
            IInventoryOperations inventoryOperations,
            UnregisterMacosApplicationsAction action,
            ProductUninstallationParams params,
            String productName
    ) {
        super(IMessagesList.Messages.unregisterProductMacosApplicationsStepDescription(productName), false);
        this.centralInventory = centralInventory;
        this.inventoryOperations = inventoryOperations;
        this.action = action;
        this.params = params;
        this.productName = productName;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(IMessagesList.Messages.unregisterProductMacosApplicationsStep(productName));
    }

    @Override
    protected void describeApplyResult() {
        setApplyStatusDescription(IMessagesList.Messages.unregisterProductMacosApplicationsStepCompleted(productName));
    }

    @Override
    protected void describeApplyFailure(Throwable e) {
        setApplyStatusDescription(IMessagesList.Messages.unregisterProductMacosApplicationsStepFailed(productName));
    }

    @Override
    protected void doApply(IInstallationListener listener) {
        // These are declared outside the synchronized block so that the action below can use them
        // after the lock is released.
        Optional<IProduct> optionalProduct;
        Path currentProductsHome;

        // Ensure inventory does not change when we look into it
        synchronized (centralInventory) {
            // A null previous version gives an empty Optional, and the chain then ends as empty.
            // The product is looked up by the uninstall key and kept only if it reports macOS
            // applications.
            optionalProduct = Optional.ofNullable(centralInventory.getPreviousVersion())
                    .flatMap(previousVersion -> inventoryOperations.findProduct(previousVersion, params.getKey()))
                    .filter(IInstalledMacosApplicationsContainer::hasMacosApplications);

            // The products home is read under the same lock as the product, so both describe the
            // same inventory state.
            currentProductsHome = inventoryOperations.getCurrentProductsHome(centralInventory);
        }
        optionalProduct.ifPresent(product -> {
            ProductKey productKey = params.getKey();
            // The directory is built from the current products home and the key in params, not
            // from a field of the found product.
            Path productDir = InstalledFilesLayout.getProductDir(currentProductsHome, productKey);
            action.apply(product, productKey, null, productDir);
        });

    }

}
