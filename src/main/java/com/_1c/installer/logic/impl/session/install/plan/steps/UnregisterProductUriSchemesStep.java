/*
 * During uninstallation, removes the URI scheme registrations that a product had in the previous
 * inventory version. The product is looked up while the centralInventory lock is held, and the
 * unregister action runs after the lock is released. Nothing happens when there is no previous
 * version, when the product is absent from it, or when the product has no URI schemes.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.UnregisterUriSchemesAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.ProductUninstallationParams;
import com._1c.packaging.inventory.IInstalledUriSchemesContainer;
import com._1c.packaging.inventory.IProduct;

import java.util.Optional;

class UnregisterProductUriSchemesStep extends AbstractStep {

    private final CentralInventory centralInventory;
    private final IInventoryOperations inventoryOperations;
    private final UnregisterUriSchemesAction action;
    private final ProductUninstallationParams params;
    private final String productName;

    UnregisterProductUriSchemesStep(
            CentralInventory centralInventory,
            IInventoryOperations inventoryOperations,
            UnregisterUriSchemesAction action,
            ProductUninstallationParams params,
            String productName
    ) {
        super(IMessagesList.Messages.unregisterProductUriSchemesStepDescription(productName), false);
        this.centralInventory = centralInventory;
        this.inventoryOperations = inventoryOperations;
        this.action = action;
        this.params = params;
        this.productName = productName;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(IMessagesList.Messages.unregisterProductUriSchemesStep(productName));
    }

    @Override
    protected void describeApplyResult() {
        setApplyStatusDescription(IMessagesList.Messages.unregisterProductUriSchemesStepCompleted(productName));
    }

    @Override
    protected void describeApplyFailure(Throwable e) {
        setApplyStatusDescription(IMessagesList.Messages.unregisterProductUriSchemesStepFailed(productName));
    }

    @Override
    protected void doApply(IInstallationListener listener) {
        Optional<IProduct> optionalProduct;

        // Ensure inventory does not change when we look into it
        synchronized (centralInventory) {
            // A null previous version makes the Optional empty. The product is looked up by the
            // uninstall key and kept only if it reports URI schemes.
            optionalProduct = Optional.ofNullable(centralInventory.getPreviousVersion())
                    .flatMap(previousVersion -> inventoryOperations.findProduct(previousVersion, params.getKey()))
                    .filter(IInstalledUriSchemesContainer::hasUriSchemes);
        }
        // The action runs outside the lock and receives the key from params along with the product
        // taken from the previous version.
        optionalProduct.ifPresent(product -> action.apply(product, params.getKey(), null));
    }

}
