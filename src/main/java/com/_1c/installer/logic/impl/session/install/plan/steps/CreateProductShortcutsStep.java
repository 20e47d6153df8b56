/*
 * Creates the product-level shortcuts that the distribution declares for the product being
 * installed, and removes them on rollback. doApply looks up the product by the key in the
 * installation parameters and reads the editing version's products home under the central
 * inventory lock. It then passes the shortcuts to CreateShortcutsAction with the product directory
 * and the createdShortcuts list, and doRollback returns that list to the action with the same
 * product key. No component is involved, so the component key passed to the action is null, and
 * the current inventory version is not checked.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.CreateShortcutsAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractContextAwareStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.ProductInstallationParams;
import com._1c.installer.model.distro.shortcut.ShortcutInfo;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

class CreateProductShortcutsStep extends AbstractContextAwareStep<InstallProductStep.Context> {

	private final CentralInventory centralInventory;
	private final IInventoryOperations inventoryOperations;
	private final IDistroDataService distroDataService;
	private final CreateShortcutsAction createShortcutsAction;

	private final ProductInstallationParams installParams;
	private final String productName;

	/**
	 * CreateShortcutsAction receives this list during apply and again during rollback; it stays
	 * empty if apply returns before creating anything.
	 */
	private volatile List<ShortcutInfo> createdShortcuts = new ArrayList<>();

	CreateProductShortcutsStep(
			final CentralInventory centralInventory,
			final IInventoryOperations inventoryOperations,
			final IDistroDataService distroDataService,
			final CreateShortcutsAction createShortcutsAction,
			final ProductInstallationParams installParams, final String productName) {
		super(IMessagesList.Messages.createProductShortcutsStepDescription(productName), true);

		this.centralInventory = centralInventory;
		this.inventoryOperations = inventoryOperations;
		this.distroDataService = distroDataService;
		this.createShortcutsAction = createShortcutsAction;
		this.installParams = installParams;
		this.productName = productName;
	}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(IMessagesList.Messages.createProductShortcutsStepStarted(productName));
	}

	@Override
	protected void describeApplyResult() {
		// Thread.isInterrupted reads the current thread's flag without clearing it, and that flag
		// selects between the interrupted and completed texts.
		if (Thread.currentThread().isInterrupted()) {
			setApplyStatusDescription(IMessagesList.Messages.createProductShortcutsStepInterrupted(productName));
		} else {
			setApplyStatusDescription(IMessagesList.Messages.createProductShortcutsStepCompleted(productName));
		}
	}

	@Override
	protected void describeApplyFailure(final Throwable e) {
		setApplyStatusDescription(IMessagesList.Messages.createProductShortcutsStepFailed(productName));
	}

	@Override
	protected void describeRollback() {
		setRollbackStatusDescription(
				getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.createProductShortcutsStepRollback());
	}

	@Override
	protected void describeRollbackResult() {
		if (Thread.currentThread().isInterrupted()) {
			setRollbackStatusDescription(
					getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.createProductShortcutsStepRollbackInterrupted());
		} else {
			setRollbackStatusDescription(
					getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.createProductShortcutsStepRollbackCompleted());
		}
	}

	@Override
	protected void describeRollbackFailure(final Throwable e) {
		setRollbackStatusDescription(
				getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.createProductShortcutsStepRollbackFailed());
	}

	@Override
	protected void doApply(final IInstallationListener listener) {
		final ProductKey productKey = installParams.getKey();
		final List<ShortcutInfo> shortcuts = distroDataService.getProduct(productKey).getShortcuts();

		// A product with no declared shortcuts ends the step without touching the inventory.
		if (shortcuts.isEmpty()) {
			return;
		}

		Path currentProductsHome;
		// Read under the same monitor that CreateInventoryVersionStep holds while it creates the
		// editing version and sets its products home.
		synchronized (centralInventory) {
			currentProductsHome = inventoryOperations.getEditingProductsHome(centralInventory);
		}

		// Targets resolve against the product's own directory rather than a component directory.
		final Path productDir = InstalledFilesLayout.getProductDir(currentProductsHome, productKey);

		createShortcutsAction.apply(shortcuts, productKey, null, productDir, createdShortcuts);
	}

	@Override
	protected void doRollback(final IInstallationListener listener) {
		// The product key comes from installParams again, the same source doApply used, so apply
		// and rollback pass matching keys.
		createShortcutsAction.rollback(createdShortcuts, installParams.getKey(), null);
	}
}
