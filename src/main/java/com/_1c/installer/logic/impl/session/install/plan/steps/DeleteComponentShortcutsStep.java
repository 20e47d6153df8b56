/*
 * Removes shortcuts that a component created under the previous inventory version. The component
 * is found in the previous version through IInventoryOperations while holding the CentralInventory
 * lock, and it is kept only if it reports shortcuts. The deletion through DeleteShortcutsAction
 * runs after the lock is released. A missing previous version, a component absent from it, or a
 * component without shortcuts makes the step a no-op.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import static com._1c.installer.logic.impl.session.install.plan.steps.IMessagesList.Messages;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.DeleteShortcutsAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInstalledShortcutsContainer;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * Installation step. Delete shortcuts associated with known component installed by previous product.
 */
class DeleteComponentShortcutsStep extends AbstractStep {

	private final CentralInventory centralInventory;

	private final IInventoryOperations inventoryOperations;

	private final DeleteShortcutsAction action;

	private final ProductKey productKey;

	private final String productName;

	private final ComponentKey componentKey;

	private final String componentName;

	DeleteComponentShortcutsStep(CentralInventory centralInventory, IInventoryOperations inventoryOperations,
								 DeleteShortcutsAction action, ProductKey productKey, String productName, ComponentKey componentKey,
								 String componentName) {
		super(Messages.deleteComponentShortcutsStepDescription(productName, componentName), false);
		// Rejects the installer component id with IllegalStateException at construction;
		// DeleteInstallerShortcutsStep covers the installer's shortcuts.
		Preconditions.checkState(!componentKey.getId().equals("1c-enterprise-installer"),
				"DeleteComponentShortcutsStep must not be used with installer component");
		this.centralInventory = centralInventory;
		this.inventoryOperations = inventoryOperations;
		this.action = action;
		this.productKey = productKey;
		this.productName = productName;
		this.componentKey = componentKey;
		this.componentName = componentName;
	}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(Messages.deleteComponentShortcutsStep(productName, componentName));
	}

	@Override
	protected void describeApplyResult() {
		setApplyStatusDescription(Messages.deleteComponentShortcutsStepCompleted(productName, componentName));
	}

	@Override
	protected void describeApplyFailure(Throwable e) {
		setApplyStatusDescription(Messages.deleteComponentShortcutsStepFailed(productName, componentName));
	}

	@Override
	protected void doApply(IInstallationListener listener) {
		IComponent component;
		synchronized (centralInventory) {
			// Each stage of the chain yields empty for a null previous version, an unknown key, or
			// a component without shortcuts, so component ends up null in all three cases.
			component = Optional.ofNullable(centralInventory.getPreviousVersion())
					.flatMap(v -> inventoryOperations.findComponent(v, componentKey))
					.filter(IInstalledShortcutsContainer::hasShortcuts)
					.orElse(null);
		}
		if (component != null) {
			// Called outside the synchronized block, so shortcut removal does not hold the
			// inventory monitor.
			action.apply(component, productKey, componentKey);
		}
	}
}
