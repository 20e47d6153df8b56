/*
 * Creates a new editing version of the central inventory for installing one product; the apply and
 * rollback work is inherited from CreateInventoryVersionStep, and this class only supplies status
 * texts naming the product.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.InventoryState;
import com._1c.installer.logic.session.install.InstallationActionRequest;

class CreateInstallProductInventoryVersionStep extends CreateInventoryVersionStep {

	private final String productName;

	CreateInstallProductInventoryVersionStep(
			final CentralInventory centralInventory, final InventoryState inventoryState,
			final InstallationActionRequest request, final String productName) {
		// true is the rollbackEnabled argument; the inherited rollback discards the editing
		// version if one exists.
		super(centralInventory, inventoryState, request, IMessagesList.Messages
				.createInstallProductInventoryVersionStepDescription(productName),
				true);

		this.productName = productName;
	}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(IMessagesList.Messages.createInstallProductInventoryVersionStep(
				productName));
	}

	@Override
	protected void describeApplyResult() {
		// Checks the step's own interruption state, which the inherited doApply sets through
		// interrupt() when creating the version throws InterruptedException, not the thread's
		// flag.
		if (isInterrupted()) {
			setApplyStatusDescription(IMessagesList.Messages.createInstallProductInventoryVersionStepInterrupted(productName));
		} else {
			setApplyStatusDescription(IMessagesList.Messages.createInstallProductInventoryVersionStepCompleted(productName));
		}
	}

	@Override
	protected void describeApplyFailure(final Throwable e) {
		// An InterruptedException reaching this method gets the interrupted text, the same as a
		// caught interruption, rather than the failure text.
		if (e instanceof InterruptedException) {
			setApplyStatusDescription(IMessagesList.Messages.createInstallProductInventoryVersionStepInterrupted(productName));
		} else {
			setApplyStatusDescription(IMessagesList.Messages.createInstallProductInventoryVersionStepFailed(productName));
		}
	}

	@Override
	protected void describeRollback() {
		// Rollback texts append the rollback message to the apply phase description, separated by
		// a space.
		setRollbackStatusDescription(
				getApplyStatus().getPhaseDescription() + " " +
						IMessagesList.Messages.createInstallProductInventoryVersionRollback());
	}

	@Override
	protected void describeRollbackResult() {
		setRollbackStatusDescription(
				getApplyStatus().getPhaseDescription() + " " +
						IMessagesList.Messages.createInstallProductInventoryVersionRolledback());
	}

	@Override
	protected void describeRollbackFailure(final Throwable e) {
		setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " +
				IMessagesList.Messages.createInstallProductInventoryVersionRollbackFailed());
	}
}
