/*
 * Removes the shortcuts of a product as recorded in the previous inventory version. Under the lock
 * on centralInventory, doApply looks up the product in the previous version through
 * inventoryOperations and keeps it only if it has shortcuts. DeleteShortcutsAction is then called
 * outside the lock. Unlike the file deletion step, it does not check whether the product is still
 * in the current version.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.DeleteShortcutsAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.ProductUninstallationParams;
import com._1c.packaging.inventory.IInstalledShortcutsContainer;
import com._1c.packaging.inventory.IProduct;

import java.util.Optional;

/**
 * Step for delete product shortcuts (product-specific: old product must be in inventory).
 *
 */
class DeleteProductShortcutsStep extends AbstractStep
{
    private final CentralInventory centralInventory;
    private final IInventoryOperations inventoryOperations;
    private final DeleteShortcutsAction action;
    private final ProductUninstallationParams params;
    private final String productName;

    /**
     * Ctor.
     *
     * @param centralInventory central inventory
     * @param inventoryOperations provider of inventory- and product-specific operations
     * @param action action
     * @param params product uninstallation params
     * @param productName product name for status
     */
    DeleteProductShortcutsStep(
        CentralInventory centralInventory,
        IInventoryOperations inventoryOperations,
        DeleteShortcutsAction action,
        ProductUninstallationParams params,
        String productName)
    {
        super(IMessagesList.Messages.deleteProductShortcutsStepDescription(productName),
            false);
        this.centralInventory = centralInventory;
        this.inventoryOperations = inventoryOperations;
        this.action = action;
        this.params = params;
        this.productName = productName;
    }

    @Override
    protected void describeApply()
    {
        setApplyStatusDescription(IMessagesList.Messages.deleteProductShortcutsStep(productName));
    }

    @Override
    protected void describeApplyResult()
    {
        setApplyStatusDescription(IMessagesList.Messages.deleteProductShortcutsStepCompleted(
            productName));
    }

    @Override
    protected void describeApplyFailure(Throwable e)
    {
        setApplyStatusDescription(IMessagesList.Messages.deleteShortcutsFilesStepFailed(
            productName));
    }

    @Override
    protected void doApply(IInstallationListener listener)
    {
        IProduct product;

        synchronized (centralInventory)
        {
            // No previous version, no product with the key, or a product without shortcuts all
            // lead to null, and the step then does nothing.
            product = Optional.ofNullable(centralInventory.getPreviousVersion())
                .flatMap(previousVersion -> inventoryOperations
                    .findProduct(previousVersion, params.getKey()))
                .filter(IInstalledShortcutsContainer::hasShortcuts)
                .orElse(null);
        }
        if (product != null)
        {
            // Runs after the lock is released, using the product object taken from the previous
            // version, and passes null as the third argument.
            action.apply(product, params.getKey(), null);
        }
    }
}
