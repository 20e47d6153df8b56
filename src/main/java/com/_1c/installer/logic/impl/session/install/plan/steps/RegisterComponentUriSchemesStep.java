/*
 * Registers the URI schemes that one product component declares in the distro data, and removes
 * them on rollback. Apply returns early when there are no schemes. Under the central inventory
 * lock it also returns early when the component is already in the current inventory. Otherwise it
 * resolves the component directory from the products home being edited. It then gives the schemes,
 * the component's shortcuts and that directory to the registration action, along with the
 * createdSchemes list. Rollback hands only that list back to the action.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.RegisterUriSchemesAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractContextAwareStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.model.distro.net.UriSchemeInfo;
import com._1c.installer.model.distro.shortcut.ShortcutInfo;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

class RegisterComponentUriSchemesStep extends AbstractContextAwareStep<InstallProductStep.Context> {

    private final CentralInventory centralInventory;
    private final IInventoryOperations inventoryOperations;
    private final IDistroDataService distroDataService;
    private final RegisterUriSchemesAction registerUriSchemesAction;
    private final ProductKey productKey;
    private final ComponentKey componentKey;
    private final String productName;
    private final String componentName;

    /**
     * This list is passed to the action on apply and is the only input rollback gives the action.
     */
    private volatile List<UriSchemeInfo> createdSchemes = new ArrayList<>();

    RegisterComponentUriSchemesStep(CentralInventory centralInventory,
            IInventoryOperations inventoryOperations,
            IDistroDataService distroDataService,
            RegisterUriSchemesAction registerUriSchemesAction,
            ProductKey productKey,
            ComponentKey componentKey,
            String productName,
            String componentName) {
        super(IMessagesList.Messages.registerComponentUriSchemesStepDescription(productName, componentName), true);
        this.centralInventory = centralInventory;
        this.inventoryOperations = inventoryOperations;
        this.distroDataService = distroDataService;
        this.registerUriSchemesAction = registerUriSchemesAction;
        this.productKey = productKey;
        this.componentKey = componentKey;
        this.productName = productName;
        this.componentName = componentName;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(
                IMessagesList.Messages.registerComponentUriSchemesStepStarted(productName, componentName));
    }

    @Override
    protected void describeApplyResult() {
        if (Thread.currentThread().isInterrupted()) {
            setApplyStatusDescription(
                    IMessagesList.Messages.registerComponentUriSchemesStepInterrupted(productName, componentName));
        } else {
            setApplyStatusDescription(
                    IMessagesList.Messages.registerComponentUriSchemesStepCompleted(productName, componentName));
        }
    }

    @Override
    protected void describeApplyFailure(Throwable e) {
        setApplyStatusDescription(
                IMessagesList.Messages.registerComponentUriSchemesStepFailed(productName, componentName));
    }

    @Override
    protected void describeRollback() {
        setRollbackStatusDescription(
            this.getApplyStatus().getPhaseDescription() + " "
                    + IMessagesList.Messages.registerComponentUriSchemesStepRollback());
    }

    @Override
    protected void describeRollbackResult() {
        if (Thread.currentThread().isInterrupted()) {
            setRollbackStatusDescription(this.getApplyStatus().getPhaseDescription() + " "
                    + IMessagesList.Messages.registerComponentUriSchemesStepRollbackInterrupted());
        } else {
            setRollbackStatusDescription(this.getApplyStatus().getPhaseDescription() + " "
                    + IMessagesList.Messages.registerComponentUriSchemesStepRollbackCompleted());
        }
    }

    @Override
    protected void describeRollbackFailure(Throwable e) {
        setRollbackStatusDescription(
            this.getApplyStatus().getPhaseDescription() + " "
                    + IMessagesList.Messages.registerComponentUriSchemesStepRollbackFailed());
    }

    @Override
    protected void doApply(IInstallationListener listener) {
        List<UriSchemeInfo> schemes =
                distroDataService.getProduct(productKey).getComponent(componentKey).getUriSchemes();
        // With no schemes, the step returns without locking the inventory or reading shortcuts.
        if (schemes.isEmpty()) {
            return;
        }

        Path currentProductsHome;
        synchronized (centralInventory) {
            // A component already in the current inventory is skipped, and createdSchemes stays as
            // it was.
            if (inventoryOperations.componentExistsInCurrent(centralInventory, componentKey)) {
                logger.debug("URI schemes creation is skipped because {} was already installed", componentKey);
                return;
            }
            // The home path is read inside the same synchronized block as the existence check.
            currentProductsHome = inventoryOperations.getEditingProductsHome(centralInventory);
        }

        Path componentDir = InstalledFilesLayout.getComponentDir(currentProductsHome, componentKey);
        // The component's shortcuts are fetched from the distro data a second time and passed
        // along with the schemes and the component directory.
        List<ShortcutInfo> shortcuts = distroDataService.getProduct(productKey)
                .getComponent(componentKey)
                .getShortcuts();
        registerUriSchemesAction.apply(schemes, shortcuts, productKey, componentKey, componentDir, createdSchemes);
    }

    @Override
    protected void doRollback(IInstallationListener listener) {
        // Unlike apply, rollback takes no inventory lock and computes no directory; it works only
        // from createdSchemes.
        registerUriSchemesAction.rollback(createdSchemes);
    }
}
