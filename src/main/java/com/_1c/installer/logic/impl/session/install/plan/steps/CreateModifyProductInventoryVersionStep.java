/*
 * Creates a new editing version of the central inventory for modifying one installed product;
 * version creation and rollback are inherited from CreateInventoryVersionStep, and this class
 * supplies status texts naming the product.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.InventoryState;
import com._1c.installer.logic.session.install.InstallationActionRequest;

class CreateModifyProductInventoryVersionStep extends CreateInventoryVersionStep {

	private final String productName;

	CreateModifyProductInventoryVersionStep(
			final CentralInventory centralInventory, final InventoryState inventoryState,
			final InstallationActionRequest request, final String productName) {
		// true is the rollbackEnabled argument, so the inherited rollback can discard the editing
		// version this step created.
		super(centralInventory, inventoryState, request, IMessagesList.Messages
				.createModifyProductInventoryVersionStepDescription(productName), true);

		this.productName = productName;
	}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(IMessagesList.Messages.createModifyProductInventoryVersionStep(
				productName));
	}

	@Override
	protected void describeApplyResult() {
		// Uses the step's interruption state, which the inherited doApply sets with interrupt()
		// when version creation throws InterruptedException.
		if (isInterrupted()) {
			setApplyStatusDescription(IMessagesList.Messages.createModifyProductInventoryVersionStepInterrupted(productName));
		} else {
			setApplyStatusDescription(IMessagesList.Messages.createModifyProductInventoryVersionStepCompleted(productName));
		}
	}

	@Override
	protected void describeApplyFailure(final Throwable e) {
		// An InterruptedException that reaches here is reported with the interrupted text instead
		// of the failure text.
		if (e instanceof InterruptedException) {
			setApplyStatusDescription(IMessagesList.Messages.createModifyProductInventoryVersionStepInterrupted(productName));
		} else {
			setApplyStatusDescription(IMessagesList.Messages.createModifyProductInventoryVersionStepFailed(productName));
		}
	}

	@Override
	protected void describeRollback() {
		// Rollback texts join the apply phase description and the rollback message with a single
		// space.
		setRollbackStatusDescription(
				getApplyStatus().getPhaseDescription() + " " +
						IMessagesList.Messages.createModifyProductInventoryVersionStepRollback());
	}

	@Override
	protected void describeRollbackResult() {
		setRollbackStatusDescription(
				getApplyStatus().getPhaseDescription() + " " +
						IMessagesList.Messages.createModifyProductInventoryVersionStepRolledback());
	}

	@Override
	protected void describeRollbackFailure(final Throwable e) {
		setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " +
				IMessagesList.Messages.createModifyProductInventoryVersionStepRollbackFailed());
	}
}
