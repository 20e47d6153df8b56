/*
 * Registers the URI schemes that the distro declares for the installer and hands the system work
 * to RegisterUriSchemesAction. doApply resolves the installer's component directory under the
 * products home of the inventory version being edited. It then passes the schemes, shortcuts,
 * component key and directory to the action. doRollback gives the same createdSchemes list back to
 * the action's rollback. The describe methods choose their texts from the current thread's
 * interrupt flag.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.RegisterUriSchemesAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.model.distro.distro.InstallerComponent;
import com._1c.installer.model.distro.net.UriSchemeInfo;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ComponentKey;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Register installer uri schemes
 */
class RegisterInstallerUriSchemesStep extends AbstractStep {

    private final CentralInventory centralInventory;
    private final IInventoryOperations inventoryOperations;
    private final IDistroDataService distroDataService;
    private final RegisterUriSchemesAction registerUriSchemesAction;
    /**
     * One list object shared by doApply and doRollback: apply passes it to the action and rollback
     * passes the same object back, so both calls work on the same contents.
     */
    private volatile List<UriSchemeInfo> createdSchemes = new ArrayList<>();

    RegisterInstallerUriSchemesStep(CentralInventory centralInventory, IInventoryOperations inventoryOperations,
        IDistroDataService distroDataService, RegisterUriSchemesAction registerUriSchemesAction) {
        super(IMessagesList.Messages.registerInstallerUriSchemesStepDescription(), true);
        this.centralInventory = centralInventory;
        this.inventoryOperations = inventoryOperations;
        this.distroDataService = distroDataService;
        this.registerUriSchemesAction = registerUriSchemesAction;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(IMessagesList.Messages.registerInstallerUriSchemesStepStarted());
    }

    @Override
    protected void describeApplyResult() {
        // Reads the current thread's interrupt flag without clearing it.
        if (Thread.currentThread().isInterrupted()) {
            setApplyStatusDescription(IMessagesList.Messages.registerInstallerUriSchemesStepInterrupted());
        } else {
            setApplyStatusDescription(IMessagesList.Messages.registerInstallerUriSchemesStepCompleted());
        }
    }

    @Override
    protected void describeApplyFailure(Throwable e) {
        setApplyStatusDescription(IMessagesList.Messages.registerInstallerUriSchemesStepFailed());
    }

    @Override
    protected void describeRollback() {
        // Every rollback text is prefixed with the apply phase description and a space.
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.registerInstallerUriSchemesStepRollback());
    }

    @Override
    protected void describeRollbackResult() {
        if (Thread.currentThread().isInterrupted()) {
            setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.registerInstallerUriSchemesStepRollbackInterrupted());
        } else {
            setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.registerInstallerUriSchemesStepRollbackCompleted());
        }
    }

    @Override
    protected void describeRollbackFailure(Throwable e) {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.registerInstallerUriSchemesStepRollbackFailed());
    }

    @Override
    protected void doApply(IInstallationListener listener) {
        InstallerComponent installer = distroDataService.getDistroInfo().getInstaller();
        ComponentKey componentKey = installer.getComponentKey();
        List<UriSchemeInfo> schemes = installer.getUriSchemes();
        // With no schemes declared, the step returns before locking the inventory or calling the
        // action, so createdSchemes stays in its initial empty state for rollback.
        if (schemes.isEmpty()) {
            return;
        }

        Path currentProductsHome;
        // Only the products-home lookup runs under the inventory monitor; the action itself runs
        // after the lock is released.
        synchronized (centralInventory) {
            currentProductsHome = inventoryOperations.getEditingProductsHome(centralInventory);
        }

        Path componentDir = InstalledFilesLayout.getComponentDir(currentProductsHome, componentKey);
        // The product-key argument is null because this registers the installer component; the
        // product step passes its product key in that position and null for the component key
        // instead.
        registerUriSchemesAction.apply(schemes, installer.getShortcuts(), null, componentKey, componentDir, createdSchemes);
    }

    @Override
    protected void doRollback(IInstallationListener listener) {
        // Runs even when apply returned early, in which case the list is still empty.
        registerUriSchemesAction.rollback(createdSchemes);
    }
}
