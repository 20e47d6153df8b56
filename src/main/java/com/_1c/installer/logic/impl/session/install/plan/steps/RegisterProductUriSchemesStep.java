/*
 * Registers the URI schemes that the distro declares for one product and hands the work to
 * RegisterUriSchemesAction. doApply resolves the product directory under the products home of the
 * inventory version being edited. It then passes the schemes, the product's shortcuts, the product
 * key and the directory to the action. doRollback gives the action the same createdSchemes list.
 * Status texts include the product name on apply and the apply phase description on rollback.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.RegisterUriSchemesAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractContextAwareStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.ProductInstallationParams;
import com._1c.installer.model.distro.net.UriSchemeInfo;
import com._1c.installer.model.distro.shortcut.ShortcutInfo;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Register product uri schemes
 */
class RegisterProductUriSchemesStep extends AbstractContextAwareStep<InstallProductStep.Context> {

    private final CentralInventory centralInventory;
    private final IInventoryOperations inventoryOperations;
    private final IDistroDataService distroDataService;
    private final RegisterUriSchemesAction registerUriSchemesAction;
    private final ProductInstallationParams installParams;
    private final String productName;
    /**
     * The same list object is used by doApply and doRollback and is passed to the action in both.
     */
    private volatile List<UriSchemeInfo> createdSchemes = new ArrayList<>();

    RegisterProductUriSchemesStep(
        CentralInventory centralInventory,
        IInventoryOperations inventoryOperations,
        IDistroDataService distroDataService,
        RegisterUriSchemesAction registerUriSchemesAction,
        ProductInstallationParams installParams,
        String productName
    ) {
        super(IMessagesList.Messages.registerProductUriSchemesStepDescription(productName), true);
        this.centralInventory = centralInventory;
        this.inventoryOperations = inventoryOperations;
        this.distroDataService = distroDataService;
        this.registerUriSchemesAction = registerUriSchemesAction;
        this.installParams = installParams;
        this.productName = productName;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(IMessagesList.Messages.registerProductUriSchemesStepStarted(productName));
    }

    @Override
    protected void describeApplyResult() {
        // The current thread's interrupt flag decides between the interrupted and completed texts,
        // and reading it does not clear the flag.
        if (Thread.currentThread().isInterrupted()) {
            setApplyStatusDescription(IMessagesList.Messages.registerProductUriSchemesStepInterrupted(productName));
        } else {
            setApplyStatusDescription(IMessagesList.Messages.registerProductUriSchemesStepCompleted(productName));
        }
    }

    @Override
    protected void describeApplyFailure(Throwable e) {
        // Every apply exception, whether an interruption or not, gets the same failed text.
        setApplyStatusDescription(IMessagesList.Messages.registerProductUriSchemesStepFailed(productName));
    }

    @Override
    protected void describeRollback() {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.registerProductUriSchemesStepRollback());
    }

    @Override
    protected void describeRollbackResult() {
        if (Thread.currentThread().isInterrupted()) {
            setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.registerProductUriSchemesStepRollbackInterrupted());
        } else {
            setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.registerProductUriSchemesStepRollbackCompleted());
        }
    }

    @Override
    protected void describeRollbackFailure(Throwable e) {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.registerProductUriSchemesStepRollbackFailed());
    }

    @Override
    protected void doApply(IInstallationListener listener) {
        ProductKey productKey = installParams.getKey();
        // The schemes are looked up by the key from the install parameters; an empty list ends the
        // step before any lock is taken.
        List<UriSchemeInfo> schemes = distroDataService.getProduct(productKey).getUriSchemes();
        if (schemes.isEmpty()) {
            return;
        }

        Path currentProductsHome;
        // Only the products-home read is done under the inventory monitor; the action call below
        // is not.
        synchronized (centralInventory) {
            currentProductsHome = inventoryOperations.getEditingProductsHome(centralInventory);
        }
        Path productDir = InstalledFilesLayout.getProductDir(currentProductsHome, productKey);
        // The product info is fetched a second time to get the shortcuts that go to the action
        // along with the schemes.
        List<ShortcutInfo> shortcuts = distroDataService.getProduct(productKey).getShortcuts();
        // The product key goes in the position the installer step fills with null, and the
        // component-key position is null here, so the action always receives exactly one of the
        // two keys.
        registerUriSchemesAction.apply(schemes, shortcuts, productKey, null, productDir, createdSchemes);
    }

    @Override
    protected void doRollback(IInstallationListener listener) {
        // Called even when doApply returned early, in which case the list holds no entries.
        registerUriSchemesAction.rollback(createdSchemes);
    }
}
