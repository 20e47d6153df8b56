/*
 * Commit-inventory step for a reinstall of the old installer: it gives CommitInventoryStep its own
 * description and overrides only the apply status texts for start, completion and failure, leaving
 * the commit work and rollback texts to the base class.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;

/**
 * Зафиксировать обновление старого Installer при его переустановке.
 */
class InstallReinstallInstallerCommitInventoryStep extends CommitInventoryStep {
	InstallReinstallInstallerCommitInventoryStep(CentralInventory centralInventory) {
		super(centralInventory, IMessagesList.Messages.installReinstallInstallerCommitInventoryStepDescription());
	}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(IMessagesList.Messages.installReinstallInstallerCommitInventoryStep());
	}

	@Override
	protected void describeApplyResult() {
		setApplyStatusDescription(IMessagesList.Messages.installReinstallInstallerCommitInventoryStepCompleted());
	}

	@Override
	protected void describeApplyFailure(Throwable e) {
		setApplyStatusDescription(IMessagesList.Messages.installReinstallInstallerCommitInventoryStepFailed());
	}
}
