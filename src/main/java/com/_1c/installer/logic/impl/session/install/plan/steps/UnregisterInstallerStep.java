/*
 * Removes the installer component from the inventory version that is currently being edited,
 * inside the centralInventory lock. An editing version must already exist; without one the step
 * fails with IllegalStateException. When the installer component is absent, the metadata call
 * leaves the version unchanged. This is the only interruptible step among the unregistration steps
 * here, so its status texts separate an interruption from a failure.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.packaging.inventory.IMutableInventoryVersion;
import com.google.common.base.Preconditions;

/**
 * Removes the installer component from the editing inventory version if it's present.
 * Interruptible.
 */
@SuppressWarnings("null")
/* package */ class UnregisterInstallerStep extends AbstractStep {

    private final CentralInventory centralInventory;

    /* package */ UnregisterInstallerStep(CentralInventory centralInventory) {
        // True makes this step interruptible, unlike the other unregistration steps.
        super(IMessagesList.Messages.unregisterInstallerStepDescription(), true);
        this.centralInventory = centralInventory;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(IMessagesList.Messages.unregisterInstallerStep());
    }

    @Override
    protected void describeApplyResult() {
        // An apply that stopped because the thread was interrupted gets the interrupted text
        // instead of the completed one.
        if (isInterrupted()) {
            setApplyStatusDescription(IMessagesList.Messages.unregisterInstallerStepInterrupted());
        } else {
            setApplyStatusDescription(IMessagesList.Messages.unregisterInstallerStepCompleted());
        }
    }

    @Override
    protected void describeApplyFailure(final Throwable e) {
        // An InterruptedException is reported as an interruption; any other throwable gets the
        // failed text.
        if (e instanceof InterruptedException) {
            setApplyStatusDescription(IMessagesList.Messages.unregisterInstallerStepInterrupted());
        } else {
            setApplyStatusDescription(IMessagesList.Messages.unregisterInstallerStepFailed());
        }
    }

    @Override
    protected void describeRollbackResult() {
        // The rolled-back text is appended to the apply phase description, so it shows what was
        // undone.
        setRollbackStatusDescription(
                getApplyStatus().getPhaseDescription() + " "
                        + IMessagesList.Messages.unregisterInstallerStepRolledback());
    }

    @Override
    protected void doApply(IInstallationListener listener) {
        synchronized (centralInventory) {
            IMutableInventoryVersion editingVersion = centralInventory.getEditingVersion();
            // The editing version has to exist before this step runs; if it does not, the step
            // fails here instead of changing anything.
            Preconditions.checkState(editingVersion != null,
                    "There is no editing version in an inventory." +
                    "Steps were planned incorrectly or CreateInventoryVersionStep failed.");
            // Only the editing version is changed; the current and previous versions stay as they
            // are until the inventory is committed.
            editingVersion.getMutableMetadata().uninstallInstallerComponentIfPresent();
        }
    }

    @Override
    protected void doRollback(IInstallationListener listener) {
        super.doRollback(listener);
    }

}
