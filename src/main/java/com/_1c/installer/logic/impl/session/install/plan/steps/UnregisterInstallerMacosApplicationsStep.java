/*
 * Unregisters the macOS applications of the installer component as recorded in the previous
 * inventory version. Under the centralInventory lock it loads the previous version's component
 * snapshots, reads the installer component from its metadata, keeps it only if it has macOS
 * applications, and reads the current products home. Outside the lock it resolves the installer's
 * directory under that home and calls the UnregisterMacosApplicationsAction with no product key.
 * If there is no previous version, no installer component, or no applications, nothing happens.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.UnregisterMacosApplicationsAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.packaging.inventory.IInstalledMacosApplicationsContainer;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ComponentKey;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Unregisters the macOS applications of the installer component found in the previous inventory version.
 * Not interruptible.
 */
@SuppressWarnings("null")
/* package */ class UnregisterInstallerMacosApplicationsStep extends AbstractStep {

    /**
     * Locked while the previous version is loaded and the products home is read.
     */
    private final CentralInventory centralInventory;
    private final IInventoryOperations inventoryOperations;
    private final UnregisterMacosApplicationsAction action;

    /* package */ UnregisterInstallerMacosApplicationsStep(CentralInventory centralInventory,
            IInventoryOperations inventoryOperations,
            UnregisterMacosApplicationsAction action) {
        // Not interruptible, matching the uninterruptible loading calls in doApply.
        super(IMessagesList.Messages.unregisterInstallerMacosApplicationsStepDescription(), false);
        this.centralInventory = centralInventory;
        this.inventoryOperations = inventoryOperations;
        this.action = action;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(IMessagesList.Messages.unregisterInstallerMacosApplicationsStep());
    }

    @Override
    protected void describeApplyResult() {
        setApplyStatusDescription(IMessagesList.Messages.unregisterInstallerMacosApplicationsStepCompleted());
    }

    @Override
    protected void describeApplyFailure(Throwable e) {
        setApplyStatusDescription(IMessagesList.Messages.unregisterInstallerMacosApplicationsStepFailed());
    }

    @Override
    protected void doApply(IInstallationListener listener) {
        final Optional<IInstallerComponent> optionalInstallerComponent;
        final Path currentProductsHome;
        synchronized (centralInventory) {
            optionalInstallerComponent = Optional.ofNullable(centralInventory.getPreviousVersion())
                    .flatMap(previousVersion -> {
                        // Component snapshots are loaded before the metadata is queried for the
                        // installer component; both calls are the uninterruptible variants, so an
                        // interrupt cannot cut the lookup short.
                        previousVersion.loadComponentSnapshotsUninterruptibly();
                        return previousVersion.getMetadataUninterruptibly().getInstallerComponent();
                    })
                    .filter(IInstalledMacosApplicationsContainer::hasMacosApplications);
            // Read in the same synchronized block, so the products home and the previous version
            // come from one consistent view of the inventory.
            currentProductsHome = inventoryOperations.getCurrentProductsHome(centralInventory);
        }
        optionalInstallerComponent.ifPresent(installerComponent -> {
            ComponentKey componentKey = installerComponent.getKey();
            Path componentDir = InstalledFilesLayout.getComponentDir(currentProductsHome, componentKey);
            // The product key is null because the installer component is looked up directly from
            // the metadata rather than through a product.
            action.apply(installerComponent, null, componentKey, componentDir);
        });
    }

}
