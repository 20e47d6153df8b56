/*
 * Registers the macOS application bundles that one product component declares in the distro data,
 * and undoes that registration on rollback. Apply first drops out when the component declares no
 * apps. Under the central inventory lock it then skips components already present in the current
 * inventory, or else reads the products home being edited. From that home it builds the component
 * directory and passes the apps to the registration action. The registeredMacosApps list is given
 * to the action on apply and again on rollback, so both calls work on the same list.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.RegisterMacosApplicationsAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractContextAwareStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.model.distro.macos.MacosApplicationInfo;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

class RegisterComponentMacosApplicationsStep extends AbstractContextAwareStep<InstallProductStep.Context> {

    private final CentralInventory centralInventory;
    private final IInventoryOperations inventoryOperations;
    private final IDistroDataService distroDataService;
    private final RegisterMacosApplicationsAction registerMacosAppsAction;
    private final ProductKey productKey;
    private final ComponentKey componentKey;
    private final String productName;
    private final String componentName;

    /**
     * This is the same list instance passed to the action in doApply and in doRollback. If apply
     * returned early, rollback receives it exactly as it was created.
     */
    private volatile List<MacosApplicationInfo> registeredMacosApps = new ArrayList<>();

    RegisterComponentMacosApplicationsStep(CentralInventory centralInventory,
            IInventoryOperations inventoryOperations, IDistroDataService distroDataService,
            RegisterMacosApplicationsAction registerMacosAppsAction, ProductKey productKey, ComponentKey componentKey,
            String productName, String componentName) {
        super(
                IMessagesList.Messages.registerComponentMacosApplicationsStepDescription(
                        productName,
                        componentName),
                true);
        this.centralInventory = centralInventory;
        this.inventoryOperations = inventoryOperations;
        this.distroDataService = distroDataService;
        this.registerMacosAppsAction = registerMacosAppsAction;
        this.productKey = productKey;
        this.componentKey = componentKey;
        this.productName = productName;
        this.componentName = componentName;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(
                IMessagesList.Messages.registerComponentMacosApplicationsStepStarted(productName, componentName));
    }

    @Override
    protected void describeApplyResult() {
        // The wording is chosen from the current thread's interrupt flag, not from an exception.
        if (Thread.currentThread().isInterrupted()) {
            setApplyStatusDescription(
                    IMessagesList.Messages.registerComponentMacosApplicationsStepInterrupted(productName,
                            componentName));
        } else {
            setApplyStatusDescription(
                    IMessagesList.Messages.registerComponentMacosApplicationsStepCompleted(productName,
                            componentName));
        }
    }

    @Override
    protected void describeApplyFailure(Throwable e) {
        setApplyStatusDescription(
                IMessagesList.Messages.registerComponentMacosApplicationsStepFailed(productName, componentName));
    }

    @Override
    protected void describeRollback() {
        setRollbackStatusDescription(this.getApplyStatus().getPhaseDescription()
                + " " + IMessagesList.Messages.registerComponentMacosApplicationsStepRollback());
    }

    @Override
    protected void describeRollbackResult() {
        if (Thread.currentThread().isInterrupted()) {
            setRollbackStatusDescription(this.getApplyStatus().getPhaseDescription()
                    + " " + IMessagesList.Messages.registerComponentMacosApplicationsStepRollbackInterrupted());
        } else {
            setRollbackStatusDescription(this.getApplyStatus().getPhaseDescription()
                    + " " + IMessagesList.Messages.registerComponentMacosApplicationsStepRollbackCompleted());
        }
    }

    @Override
    protected void describeRollbackFailure(Throwable e) {
        setRollbackStatusDescription(this.getApplyStatus().getPhaseDescription()
                + " " + IMessagesList.Messages.registerComponentMacosApplicationsStepRollbackFailed());
    }

    @Override
    protected void doApply(IInstallationListener listener) {
        // The apps come from the distro description of this product and component, not from the
        // inventory.
        List<MacosApplicationInfo> macosApps =
                distroDataService
                        .getProduct(productKey)
                        .getComponent(componentKey)
                        .getMacosApplications();
        // With nothing to register, the step returns before taking the inventory lock.
        if (macosApps.isEmpty()) {
            return;
        }

        Path currentProductsHome;
        synchronized (centralInventory) {
            // An already-installed component keeps its existing registration, so nothing is added
            // to registeredMacosApps here.
            if (inventoryOperations.componentExistsInCurrent(centralInventory, componentKey)) {
                logger.info("macOS application bundles registration is skipped because {} was already installed",
                        componentKey);
                return;
            }
            // The products home is read while still holding the lock that guarded the existence
            // check, so both reads see the same inventory state.
            currentProductsHome = getCurrentProductsHome();
        }

        // The component directory is built outside the lock from the home path and the component
        // key.
        Path componentDir = InstalledFilesLayout.getComponentDir(currentProductsHome, componentKey);
        registerMacosAppsAction.apply(macosApps, productKey, componentKey, componentDir, registeredMacosApps);
    }

    @Override
    protected void doRollback(IInstallationListener listener) {
        // Rollback reads the editing products home again under the lock and does not repeat the
        // existence check. It relies on the list it passes to show what apply did.
        Path currentProductsHome;
        synchronized (centralInventory) {
            currentProductsHome = getCurrentProductsHome();
        }
        Path componentDir = InstalledFilesLayout.getComponentDir(currentProductsHome, componentKey);
        registerMacosAppsAction.rollback(registeredMacosApps, productKey, componentKey, componentDir);
    }

    // should be called when synchronized(centralInventory)
    private Path getCurrentProductsHome() {
        return inventoryOperations.getEditingProductsHome(centralInventory);
    }
}
