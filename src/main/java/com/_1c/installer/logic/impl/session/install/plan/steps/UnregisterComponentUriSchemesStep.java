/*
 * Unregisters the URI schemes that a regular (non-installer) component recorded in the previous
 * inventory version. Under the centralInventory lock it finds the component in that version and
 * keeps it only if it has URI schemes. The UnregisterUriSchemesAction then runs outside the lock
 * with the component, product key and component key. If there is no previous version, the
 * component is missing, or it has no schemes, the step does nothing and still succeeds.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.UnregisterUriSchemesAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInstalledUriSchemesContainer;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * Unregisters the URI schemes of a component found in the previous inventory version.
 * Not interruptible.
 */
/* package */ class UnregisterComponentUriSchemesStep extends AbstractStep {

    /**
     * Locked only while the previous inventory version is read, the same monitor other steps lock.
     */
    private final CentralInventory centralInventory;
    private final IInventoryOperations inventoryOperations;
    private final UnregisterUriSchemesAction action;
    private final ProductKey productKey;
    private final String productName;
    private final ComponentKey componentKey;
    private final String componentName;

    /* package */ UnregisterComponentUriSchemesStep(CentralInventory centralInventory,
            IInventoryOperations inventoryOperations,
            UnregisterUriSchemesAction action,
            ProductKey productKey, String productName,
            ComponentKey componentKey, String componentName) {
        // The false flag matches the class comment: this step is not interruptible.
        super(IMessagesList.Messages.unregisterComponentUriSchemesStepDescription(productName, componentName), false);
        // The installer component is refused with IllegalStateException when the step is built;
        // its schemes are handled by UnregisterInstallerUriSchemesStep.
        Preconditions.checkState(!componentKey.getId().equals("1c-enterprise-installer"),
                "UnregisterComponentUriSchemesStep must not be used with installer component");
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
        setApplyStatusDescription(IMessagesList.Messages.unregisterComponentUriSchemesStep(productName, componentName));
    }

    @Override
    protected void describeApplyResult() {
        setApplyStatusDescription(IMessagesList.Messages.unregisterComponentUriSchemesStepCompleted(productName,
                componentName));
    }

    @Override
    protected void describeApplyFailure(Throwable e) {
        setApplyStatusDescription(IMessagesList.Messages.unregisterComponentUriSchemesStepFailed(productName,
                componentName));
    }

    @Override
    protected void doApply(IInstallationListener listener) {
        final Optional<IComponent> optionalComponent;
        synchronized (centralInventory) {
            // Empty when there is no previous version, when the component key is not found in it,
            // or when the component has no URI schemes.
            optionalComponent = Optional.ofNullable(centralInventory.getPreviousVersion())
                    .flatMap(previousVersion -> inventoryOperations.findComponent(previousVersion, componentKey))
                    .filter(IInstalledUriSchemesContainer::hasUriSchemes);
        }
        // Runs after the lock is released; the scheme data is taken from the previous version's
        // component, not from the current one.
        optionalComponent.ifPresent(component -> action.apply(component, productKey, componentKey));
    }

}
