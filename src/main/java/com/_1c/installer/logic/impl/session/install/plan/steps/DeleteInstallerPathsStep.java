/*
 * Removes PATH environment entries added by the installer component recorded in the previous
 * inventory version. Under the CentralInventory lock it requires a current version. When a
 * previous version exists and holds an installer component, it passes that component's key and the
 * previous version to DeleteFromPathEnvAction. Unlike DeleteComponentPathsStep, it does not check
 * whether the installer is still present in the current version, and it does not override
 * rollback.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import static com._1c.installer.logic.impl.session.install.plan.steps.IMessagesList.Messages;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.DeleteFromPathEnvAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.model.shared.ComponentKey;
import com.google.common.base.Preconditions;

/**
 * Installation step. Delete paths added by Installer if it's uninstalled.
 */
class DeleteInstallerPathsStep extends AbstractStep {
	private final CentralInventory centralInventory;
	private final DeleteFromPathEnvAction action;

	DeleteInstallerPathsStep(CentralInventory centralInventory, DeleteFromPathEnvAction action) {
		super(Messages.deleteInstallerPathsStepDescription(), false);
		this.centralInventory = centralInventory;
		this.action = action;
	}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(Messages.deleteInstallerPathsStep());
	}

	@Override
	protected void describeApplyResult() {
		setApplyStatusDescription(Messages.deleteInstallerPathsStepCompleted());
	}

	@Override
	protected void describeApplyFailure(Throwable e) {
		setApplyStatusDescription(Messages.deleteInstallerPathsStepFailed());
	}

	@Override
	protected void doApply(IInstallationListener listener) {
		synchronized (centralInventory) {
			IInventoryVersion currentVersion = centralInventory.getCurrentVersion();
			// A null current version aborts with IllegalStateException, even though only the
			// previous version is used afterwards.
			Preconditions.checkState(currentVersion != null, "There is no current inventory version - no paths to delete");

			IInventoryVersion oldInventoryVersion = centralInventory.getPreviousVersion();
			if (oldInventoryVersion != null) {
				if (oldInventoryVersion.getMetadataUninterruptibly().getInstallerComponent().isPresent()) {
					// The key comes from the installer component in the previous version's
					// metadata; the presence check above makes get() succeed.
					ComponentKey componentKey = oldInventoryVersion.getMetadataUninterruptibly().getInstallerComponent().get().getKey();
					action.apply(oldInventoryVersion, componentKey);
				}
			}
		}
	}
}
