/*
 * Unregisters the URI schemes of the installer component as recorded in the previous inventory
 * version. Under the centralInventory lock it loads the previous version's component snapshots,
 * reads the installer component from its metadata, and keeps it only if it has URI schemes. The
 * UnregisterUriSchemesAction then runs outside the lock with a null product key and the
 * installer's own key. With no previous version, no installer component, or no schemes, nothing is
 * done.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.UnregisterUriSchemesAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.packaging.inventory.IInstalledUriSchemesContainer;
import com._1c.packaging.inventory.IInstallerComponent;

import java.util.Optional;

/**
 * Unregisters the URI schemes of the installer component found in the previous inventory version.
 * Not interruptible.
 */
/* package */ class UnregisterInstallerUriSchemesStep extends AbstractStep {

    private final CentralInventory centralInventory;
    private final UnregisterUriSchemesAction action;

    /* package */ UnregisterInstallerUriSchemesStep(CentralInventory centralInventory,
            UnregisterUriSchemesAction action) {
        // The false flag matches the class comment: this step is not interruptible.
        super(IMessagesList.Messages.unregisterInstallerUriSchemesStepDescription(), false);
        this.centralInventory = centralInventory;
        this.action = action;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(IMessagesList.Messages.unregisterInstallerUriSchemesStep());
    }

    @Override
    protected void describeApplyResult() {
        setApplyStatusDescription(IMessagesList.Messages.unregisterInstallerUriSchemesStepCompleted());
    }

    @Override
    protected void describeApplyFailure(Throwable e) {
        setApplyStatusDescription(IMessagesList.Messages.unregisterInstallerUriSchemesStepFailed());
    }

    @Override
    protected void doApply(IInstallationListener listener) {
        final Optional<IInstallerComponent> optionalInstallerComponent;
        synchronized (centralInventory) {
            optionalInstallerComponent = Optional.ofNullable(centralInventory.getPreviousVersion())
                    .flatMap(previousVersion -> {
                        // Snapshots are loaded before the metadata lookup, both uninterruptibly,
                        // so the installer component can be found even if the thread has been
                        // interrupted.
                        previousVersion.loadComponentSnapshotsUninterruptibly();
                        return previousVersion.getMetadataUninterruptibly().getInstallerComponent();
                    })
                    .filter(IInstalledUriSchemesContainer::hasUriSchemes);
        }
        // A null product key is passed because the installer component is not reached through any
        // product.
        optionalInstallerComponent.ifPresent(installerComponent ->
                action.apply(installerComponent, null, installerComponent.getKey()));
    }

}
