/*
 * Removes PATH environment entries that belonged to a component when the component existed in the
 * previous inventory version but not in the current one. Under the CentralInventory lock it
 * requires a current version, and then passes the previous version and the component key to
 * DeleteFromPathEnvAction. Rollback is overridden with an empty body, so entries removed here stay
 * removed if the session is reverted.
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
 * Installation step. Delete paths added by product version if component is uninstalled.
 */
class DeleteComponentPathsStep extends AbstractStep {
	private final ComponentKey componentKey;
	private final CentralInventory centralInventory;
	private final DeleteFromPathEnvAction action;
	private final String productName;
	private final String componentName;

	DeleteComponentPathsStep(CentralInventory centralInventory, ComponentKey componentKey, DeleteFromPathEnvAction action, String productName, String componentName) {
		super(Messages.deleteComponentPathsStepDescription(productName, componentName), false);
		this.componentKey = componentKey;
		this.centralInventory = centralInventory;
		this.action = action;
		this.productName = productName;
		this.componentName = componentName;
	}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(Messages.deleteComponentPathsStep(productName, componentName));
	}

	@Override
	protected void describeApplyResult() {
		setApplyStatusDescription(Messages.deleteComponentPathsStepCompleted(productName, componentName));
	}

	@Override
	protected void describeApplyFailure(Throwable e) {
		setApplyStatusDescription(Messages.deleteComponentPathsStepFailed(productName, componentName));
	}

	@Override
	public void doApply(IInstallationListener listener) {
		synchronized (centralInventory) {
			IInventoryVersion currentVersion = centralInventory.getCurrentVersion();
			// A null current version aborts with IllegalStateException.
			Preconditions.checkState(currentVersion != null, "There is no current inventory version - no paths to delete");

			IInventoryVersion oldInventoryVersion = centralInventory.getPreviousVersion();
			// No previous version means there is nothing to compare, so nothing is removed.
			if (oldInventoryVersion != null) {
				// component existed in the previous version
				if (oldInventoryVersion.getMetadataUninterruptibly().componentExists(componentKey)
						// component is fully uninstalled - we must do something
						&& !currentVersion.getMetadataUninterruptibly().componentExists(componentKey)) {
					// The previous version is passed because the current version no longer
					// describes the component.
					action.apply(oldInventoryVersion, componentKey);
				}
			}
		}
	}

	@Override
	public void rollback(IInstallationListener listener) {
		// no rollback for this step
	}
}
