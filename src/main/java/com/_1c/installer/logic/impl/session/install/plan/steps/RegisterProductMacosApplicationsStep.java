/*
 * Registers the macOS applications that the distro declares for one product and hands the work to
 * RegisterMacosApplicationsAction. doApply and doRollback each compute the product directory from
 * the product key in the installation parameters. They take the products home from the inventory
 * version being edited, read under the centralInventory monitor. The registeredMacosApps list is
 * handed to the action on apply and again on rollback, so both calls share one list object. Apply
 * texts include the product name, and rollback texts are prefixed with the apply phase
 * description.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.RegisterMacosApplicationsAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractContextAwareStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.ProductInstallationParams;
import com._1c.installer.model.distro.macos.MacosApplicationInfo;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Register product macos applications
 */
class RegisterProductMacosApplicationsStep extends AbstractContextAwareStep<InstallProductStep.Context> {

    private final CentralInventory centralInventory;
    private final IInventoryOperations inventoryOperations;
    private final IDistroDataService distroDataService;
    private final RegisterMacosApplicationsAction registerMacosAppsAction;
    private final ProductInstallationParams installParams;
    /**
     * Used only to fill in the status messages.
     */
    private final String productName;
    /**
     * The same list object is passed to the action by doApply and by doRollback.
     */
    private volatile List<MacosApplicationInfo> registeredMacosApps = new ArrayList<>();

    RegisterProductMacosApplicationsStep(
        CentralInventory centralInventory,
        IInventoryOperations inventoryOperations,
        IDistroDataService distroDataService,
        RegisterMacosApplicationsAction registerMacosAppsAction,
        ProductInstallationParams installParams,
        String productName) {
        super(IMessagesList.Messages.registerProductMacosApplicationsStepDescription(productName), true);
        this.centralInventory = centralInventory;
        this.inventoryOperations = inventoryOperations;
        this.distroDataService = distroDataService;
        this.registerMacosAppsAction = registerMacosAppsAction;
        this.installParams = installParams;
        this.productName = productName;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(IMessagesList.Messages.registerProductMacosApplicationsStepStarted(productName));
    }

    @Override
    protected void describeApplyResult() {
        // Reads the thread's interrupt flag without clearing it; the product name appears in both
        // outcomes.
        if (Thread.currentThread().isInterrupted()) {
            setApplyStatusDescription(IMessagesList.Messages.registerProductMacosApplicationsStepInterrupted(productName));
        } else {
            setApplyStatusDescription(IMessagesList.Messages.registerProductMacosApplicationsStepCompleted(productName));
        }
    }

    @Override
    protected void describeApplyFailure(Throwable e) {
        setApplyStatusDescription(IMessagesList.Messages.registerProductMacosApplicationsStepFailed(productName));
    }

    @Override
    protected void describeRollback() {
        // Unlike the apply texts, the rollback texts carry no product name; the apply phase
        // description and a space come first.
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.registerProductMacosApplicationsStepRollback());
    }

    @Override
    protected void describeRollbackResult() {
        if (Thread.currentThread().isInterrupted()) {
            setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.registerProductMacosApplicationsStepRollbackInterrupted());
        } else {
            setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.registerProductMacosApplicationsStepRollbackCompleted());
        }
    }

    @Override
    protected void describeRollbackFailure(Throwable e) {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.registerProductMacosApplicationsStepRollbackFailed());
    }

    @Override
    protected void doApply(IInstallationListener listener) {
        ProductKey productKey = installParams.getKey();
        // The applications come from the product's distro entry, looked up by the key in the
        // install parameters.
        List<MacosApplicationInfo> macosApps = distroDataService.getProduct(productKey).getMacosApplications();
        // When nothing is declared there is no lock, no directory lookup and no action call, so
        // the list stays empty.
        if (macosApps.isEmpty()) {
            return;
        }

        Path currentProductsHome;
        // The lock covers only the products-home read; the action runs outside it.
        synchronized (centralInventory) {
            currentProductsHome = getCurrentProductsHome();
        }
        Path productDir = InstalledFilesLayout.getProductDir(currentProductsHome, productKey);

        registerMacosAppsAction.apply(macosApps, productKey, null, productDir, registeredMacosApps);
    }

    @Override
    protected void doRollback(IInstallationListener listener) {
        // Rollback recomputes the product directory instead of keeping the one from apply, and it
        // calls the action even when apply returned early with nothing registered.
        ProductKey productKey = installParams.getKey();
        Path currentProductsHome;
        synchronized (centralInventory) {
            currentProductsHome = getCurrentProductsHome();
        }
        Path productDir = InstalledFilesLayout.getProductDir(currentProductsHome, productKey);
        registerMacosAppsAction.rollback(registeredMacosApps, productKey, null, productDir);
    }

    /**
     * Both callers hold the centralInventory monitor while calling this.
     */
    private Path getCurrentProductsHome() {
        return inventoryOperations.getEditingProductsHome(centralInventory);
    }
}
