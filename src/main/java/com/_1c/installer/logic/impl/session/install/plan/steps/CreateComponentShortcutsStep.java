/*
 * Creates the shortcuts that the distribution declares for one component of a product being
 * installed, and removes them again on rollback. doApply reads the component's shortcut list from
 * the distribution data. Under the central inventory lock, it skips the work if the component is
 * already in the current inventory version, and otherwise takes the products home of the editing
 * version. The shortcuts are then created relative to the component's installed directory through
 * CreateShortcutsAction, which receives the createdShortcuts list. doRollback hands that same list
 * back to the action, and the describe methods only set status texts around each phase.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.CreateShortcutsAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractContextAwareStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.model.distro.shortcut.ShortcutInfo;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

class CreateComponentShortcutsStep extends AbstractContextAwareStep<InstallProductStep.Context> {

	private final CentralInventory centralInventory;
	private final IInventoryOperations inventoryOperations;
	private final IDistroDataService distroDataService;
	private final CreateShortcutsAction createShortcutsAction;

	private final ProductKey productKey;
	private final ComponentKey componentKey;
	private final String productName;
	private final String componentName;

	/**
	 * doApply passes this one list instance to CreateShortcutsAction and doRollback passes it
	 * back, so both phases work from the same collection; it stays empty when apply returns early.
	 */
	private volatile List<ShortcutInfo> createdShortcuts = new ArrayList<>();

	CreateComponentShortcutsStep(
			final CentralInventory centralInventory,
			final IInventoryOperations inventoryOperations,
			final IDistroDataService distroDataService,
			final CreateShortcutsAction createShortcutsAction,
			final ProductKey productKey, final ComponentKey componentKey, final String productName,
			final String componentName) {
		super(IMessagesList.Messages.copyComponentShortcutsStepDescription(productName, componentName), true);

		this.centralInventory = centralInventory;
		this.inventoryOperations = inventoryOperations;
		this.distroDataService = distroDataService;
		this.createShortcutsAction = createShortcutsAction;
		this.productKey = productKey;
		this.componentKey = componentKey;
		this.productName = productName;
		this.componentName = componentName;
	}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(IMessagesList.Messages.copyComponentShortcutsStepStarted(productName, componentName));
	}

	@Override
	protected void describeApplyResult() {
		// Thread.isInterrupted reads the current thread's interrupt flag without clearing it, so
		// an interruption during apply selects the interrupted text here.
		if (Thread.currentThread().isInterrupted()) {
			setApplyStatusDescription(
					IMessagesList.Messages.copyComponentShortcutsStepInterrupted(productName, componentName));
		} else {
			setApplyStatusDescription(
					IMessagesList.Messages.copyComponentShortcutsStepCompleted(productName, componentName));
		}
	}

	@Override
	protected void describeApplyFailure(final Throwable e) {
		setApplyStatusDescription(
				IMessagesList.Messages.copyComponentShortcutsStepFailed(productName, componentName));
	}

	@Override
	protected void describeRollback() {
		setRollbackStatusDescription(
				getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.copyComponentShortcutsStepRollback());
	}

	@Override
	protected void describeRollbackResult() {
		if (Thread.currentThread().isInterrupted()) {
			setRollbackStatusDescription(
					getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.copyComponentShortcutsStepRollbackInterrupted());
		} else {
			setRollbackStatusDescription(
					getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.copyComponentShortcutsStepRollbackCompleted());
		}
	}

	@Override
	protected void describeRollbackFailure(final Throwable e) {
		setRollbackStatusDescription(
				getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.copyComponentShortcutsStepRollbackFailed());
	}

	@Override
	protected void doApply(final IInstallationListener listener) {
		final List<ShortcutInfo> shortcuts = distroDataService.getProduct(productKey)
				.getComponent(componentKey)
				.getShortcuts();

		// With no shortcuts declared, the inventory is never touched and rollback later receives
		// an empty list.
		if (shortcuts.isEmpty()) {
			return;
		}

		Path currentProductsHome = null;
		// The existence check and the products home read happen under the same monitor that
		// CreateInventoryVersionStep holds while it creates the editing version and sets its
		// products home.
		synchronized (centralInventory) {
			// A component already present in the current inventory version keeps its existing
			// shortcuts, and this step creates none.
			if (inventoryOperations.componentExistsInCurrent(centralInventory, componentKey)) {
				logger.debug("Shortcuts creation is skipped because {} was already installed", componentKey);
				return;
			}
			currentProductsHome = inventoryOperations.getEditingProductsHome(centralInventory);
		}

		// Shortcut targets resolve against the component's directory inside the editing version's
		// products home.
		final Path componentDir = InstalledFilesLayout.getComponentDir(currentProductsHome, componentKey);

		// Both product and component keys are passed, so the action can attribute each shortcut to
		// this component of this product.
		createShortcutsAction.apply(shortcuts, productKey, componentKey, componentDir, createdShortcuts);
	}

	@Override
	protected void doRollback(final IInstallationListener listener) {
		createShortcutsAction.rollback(createdShortcuts, productKey, componentKey);
	}
}
