/*
 * Creates a new editing version of the central inventory when the installer itself is installed or
 * reinstalled; all inventory work is inherited from CreateInventoryVersionStep, and this class
 * only supplies fixed status texts that take no product name.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.InventoryState;
import com._1c.installer.logic.session.install.InstallationActionRequest;

class CreateInstallReinstallInstallerInventoryVersionStep extends CreateInventoryVersionStep {

	CreateInstallReinstallInstallerInventoryVersionStep(
			final CentralInventory centralInventory, final InventoryState inventoryState,
			final InstallationActionRequest request) {
		// true is the rollbackEnabled argument; the inherited rollback discards the editing
		// version when one exists.
		super(centralInventory, inventoryState, request,
				IMessagesList.Messages.createInstallReinstallInstallerInventoryVersionStepDescription(),
				true);
	}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(IMessagesList.Messages.createInstallReinstallInstallerInventoryVersionStep());
	}

	@Override
	protected void describeApplyResult() {
		// Reads the step's interruption state, which the inherited doApply sets via interrupt()
		// after catching InterruptedException from version creation.
		if (isInterrupted()) {
			setApplyStatusDescription(IMessagesList.Messages.createInstallReinstallInstallerInventoryVersionStepInterrupted());
		} else {
			setApplyStatusDescription(IMessagesList.Messages.createInstallReinstallInstallerInventoryVersionStepCompleted());
		}
	}

	@Override
	protected void describeApplyFailure(final Throwable e) {
		// A thrown InterruptedException is reported as an interruption rather than as a failure.
		if (e instanceof InterruptedException) {
			setApplyStatusDescription(IMessagesList.Messages.createInstallReinstallInstallerInventoryVersionStepInterrupted());
		} else {
			setApplyStatusDescription(IMessagesList.Messages.createInstallReinstallInstallerInventoryVersionStepFailed());
		}
	}

	@Override
	protected void describeRollback() {
		// Each rollback text is the apply phase description, a space and the rollback message.
		setRollbackStatusDescription(
				getApplyStatus().getPhaseDescription() + " " +
						IMessagesList.Messages.createInstallReinstallInstallerInventoryVersionRollback());
	}

	@Override
	protected void describeRollbackResult() {
		setRollbackStatusDescription(
				getApplyStatus().getPhaseDescription() + " " +
						IMessagesList.Messages.createInstallReinstallInstallerInventoryVersionRolledback());
	}

	@Override
	protected void describeRollbackFailure(final Throwable e) {
		setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " +
				IMessagesList.Messages.createInstallReinstallInstallerInventoryVersionRollbackFailed());
	}
}
