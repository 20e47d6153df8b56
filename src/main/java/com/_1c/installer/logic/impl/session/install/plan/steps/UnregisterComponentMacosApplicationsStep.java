/*
 * Unregisters the macOS applications that a regular (non-installer) component recorded in the
 * previous inventory version. Under the centralInventory lock it looks the component up in the
 * previous version, keeps it only if it has macOS applications, and reads the current products
 * home. Outside the lock it resolves the component's directory under that home and passes the
 * component, product key, component key and directory to the UnregisterMacosApplicationsAction. If
 * there is no previous version, the component is absent, or it has no applications, nothing is
 * done and the step still succeeds.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.UnregisterMacosApplicationsAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInstalledMacosApplicationsContainer;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Unregisters the macOS applications of a component found in the previous inventory version.
 * Not interruptible.
 */
@SuppressWarnings("null")
/* package */ class UnregisterComponentMacosApplicationsStep extends AbstractStep {

    /**
     * Locked while the previous version and the products home are read, so those reads do not
     * interleave with other steps using the same inventory.
     */
    private final CentralInventory centralInventory;
    private final IInventoryOperations inventoryOperations;
    private final UnregisterMacosApplicationsAction action;
    private final ProductKey productKey;
    private final String productName;
    private final ComponentKey componentKey;
    private final String componentName;

    /* package */ UnregisterComponentMacosApplicationsStep(CentralInventory centralInventory,
            IInventoryOperations inventoryOperations,
            UnregisterMacosApplicationsAction action,
            ProductKey productKey, String productName,
            ComponentKey componentKey, String componentName) {
        // The false flag matches the class comment: this step is not interruptible.
        super(IMessagesList.Messages.unregisterComponentMacosApplicationsStepDescription(productName, componentName),
                false);
        // The installer component is rejected here by its id; its applications are handled by
        // UnregisterInstallerMacosApplicationsStep instead. Passing it throws
        // IllegalStateException when the step is built.
        Preconditions.checkState(!componentKey.getId().equals("1c-enterprise-installer"),
                "UnregisterComponentMacosApplicationsStep must not be used with installer component");
        this.centralInventory = centralInventory;
        this.inventoryOperations = inventoryOperations;
        this.action = action;
        this.productKey = productKey;
        this.productName = productName;
        this.componentKey = componentKey;
        this.componentName = componentName;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(IMessagesList.Messages.unregisterComponentMacosApplicationsStep(productName,
                componentName));
    }

    @Override
    protected void describeApplyResult() {
        setApplyStatusDescription(
                IMessagesList.Messages.unregisterComponentMacosApplicationsStepCompleted(productName, componentName));
    }

    @Override
    protected void describeApplyFailure(Throwable e) {
        setApplyStatusDescription(IMessagesList.Messages.unregisterComponentMacosApplicationsStepFailed(productName,
                componentName));
    }

    @Override
    protected void doApply(IInstallationListener listener) {
        final Optional<IComponent> optionalComponent;
        final Path currentProductsHome;
        synchronized (centralInventory) {
            // The chain yields empty when there is no previous version, when the component is not
            // found in it, or when it has no macOS applications.
            optionalComponent = Optional.ofNullable(centralInventory.getPreviousVersion())
                    .flatMap(previousVersion -> inventoryOperations.findComponent(previousVersion, componentKey))
                    .filter(IInstalledMacosApplicationsContainer::hasMacosApplications);
            currentProductsHome = inventoryOperations.getCurrentProductsHome(centralInventory);
        }
        // The action runs outside the synchronized block, so the inventory lock is not held while
        // applications are unregistered.
        optionalComponent.ifPresent(component -> {
            // The directory is resolved under the current products home, not from the previous
            // version, together with this step's component key.
            Path componentDir = InstalledFilesLayout.getComponentDir(currentProductsHome, componentKey);
            action.apply(component, productKey, componentKey, componentDir);
        });
    }

}
