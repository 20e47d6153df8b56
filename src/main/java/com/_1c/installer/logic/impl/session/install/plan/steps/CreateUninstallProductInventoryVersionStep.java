/*
 * Creates a new editing version of the central inventory for uninstalling one product; version
 * creation and rollback are inherited from CreateInventoryVersionStep, and this class supplies
 * status texts naming the product.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.InventoryState;
import com._1c.installer.logic.session.install.InstallationActionRequest;

class CreateUninstallProductInventoryVersionStep extends CreateInventoryVersionStep {

	private final String productName;

	CreateUninstallProductInventoryVersionStep(
			final CentralInventory centralInventory, final InventoryState inventoryState,
			final InstallationActionRequest request, final String productName) {
		// Passes false as rollbackEnabled, unlike the install and modify variants, which pass
		// true.
		super(centralInventory, inventoryState, request, IMessagesList.Messages
				.createUninstallProductInventoryVersionStepDescription(productName), false);

		this.productName = productName;
	}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(IMessagesList.Messages.createUninstallProductInventoryVersionStep(
				productName));
	}

	@Override
	protected void describeApplyResult() {
		// Reads the step's own interruption state, set through interrupt() by the inherited
		// doApply when version creation throws InterruptedException.
		if (isInterrupted()) {
			setApplyStatusDescription(IMessagesList.Messages.createUninstallProductInventoryVersionStepInterrupted(productName));
		} else {
			setApplyStatusDescription(IMessagesList.Messages.createUninstallProductInventoryVersionStepCompleted(productName));
		}
	}

	@Override
	protected void describeApplyFailure(final Throwable e) {
		// A thrown InterruptedException is shown as an interruption, and any other throwable as a
		// failure.
		if (e instanceof InterruptedException) {
			setApplyStatusDescription(IMessagesList.Messages.createUninstallProductInventoryVersionStepInterrupted(productName));
		} else {
			setApplyStatusDescription(IMessagesList.Messages.createUninstallProductInventoryVersionStepFailed(productName));
		}
	}

	@Override
	protected void describeRollback() {
		// Rollback texts are the apply phase description, a space and the rollback message, even
		// though this step disables rollback.
		setRollbackStatusDescription(
				getApplyStatus().getPhaseDescription() + " " +
						IMessagesList.Messages.createUninstallProductInventoryVersionRollback());
	}

	@Override
	protected void describeRollbackResult() {
		setRollbackStatusDescription(
				getApplyStatus().getPhaseDescription() + " " +
						IMessagesList.Messages.createUninstallProductInventoryVersionRolledback());
	}

	@Override
	protected void describeRollbackFailure(final Throwable e) {
		setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " +
				IMessagesList.Messages.createUninstallProductInventoryVersionRollbackFailed());
	}
}
