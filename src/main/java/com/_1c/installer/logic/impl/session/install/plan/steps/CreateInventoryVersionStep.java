package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.InventoryState;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.InstallationActionRequest;

/**
 * Creates a new editing version of the central inventory based on the current one and sets its products home
 * as determined for the request. Rollback discards the editing version if one exists.
 * Subclasses only provide the step descriptions.
 */
abstract class CreateInventoryVersionStep extends AbstractStep {

	private final CentralInventory centralInventory;
	private final InventoryState inventoryState;
	private final InstallationActionRequest request;

	CreateInventoryVersionStep(
			final CentralInventory centralInventory, final InventoryState inventoryState,
			final InstallationActionRequest request, final String stepDescription, final boolean rollbackEnabled) {
		super(stepDescription, rollbackEnabled);
		this.centralInventory = centralInventory;
		this.inventoryState = inventoryState;
		this.request = request;
	}

	@Override
	protected final void doApply(final IInstallationListener listener) {
		// Creating the version and setting its products home happen under one lock. Steps that
		// read the editing products home under the same lock therefore never see the version
		// without it.
		synchronized (centralInventory) {
			try {
				centralInventory.createNewVersion(centralInventory.getCurrentVersion())
						.getMutableMetadata()
						.setProductsHome(inventoryState.determineProductsHome(request));
			} catch (final InterruptedException ie) {
				// Interruption is logged and flagged on the step instead of propagating, so this
				// path ends in describeApplyResult.
				logInterruption(ie);
				interrupt();
			}
		}
	}

	@Override
	protected final void doRollback(final IInstallationListener listener) {
		synchronized (centralInventory) {
			// No editing version exists if apply never created one. rollbackNewVersion is then
			// skipped.
			if (centralInventory.getEditingVersion() != null) {
				centralInventory.rollbackNewVersion();
			}
		}
	}
}
