/*
 * Creates the shortcuts that the distribution declares for the installer component, and removes
 * them on rollback. doApply takes the installer's component key and shortcut list from the
 * distribution info, then reads the editing version's products home under the central inventory
 * lock. It hands the shortcuts to CreateShortcutsAction together with the installer's directory
 * and the createdShortcuts list, and doRollback gives that list back to the action. Unlike the
 * per-component step, it does not check the current inventory version before creating shortcuts.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.CreateShortcutsAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.model.distro.distro.InstallerComponent;
import com._1c.installer.model.distro.shortcut.ShortcutInfo;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ComponentKey;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

class CreateInstallerShortcutsStep extends AbstractStep {

	private final CentralInventory centralInventory;
	private final IInventoryOperations inventoryOperations;
	private final IDistroDataService distroDataService;
	private final CreateShortcutsAction createShortcutsAction;

	/**
	 * CreateShortcutsAction receives this list during apply and gets it back during rollback; it
	 * stays empty if apply returns early.
	 */
	private volatile List<ShortcutInfo> createdShortcuts = new ArrayList<>();

	CreateInstallerShortcutsStep(
			final CentralInventory centralInventory,
			final IInventoryOperations inventoryOperations,
			final IDistroDataService distroDataService,
			final CreateShortcutsAction createShortcutsAction) {
		super(IMessagesList.Messages.createInstallerShortcutsStepDescription(), true);

		this.centralInventory = centralInventory;
		this.inventoryOperations = inventoryOperations;
		this.distroDataService = distroDataService;
		this.createShortcutsAction = createShortcutsAction;
	}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(IMessagesList.Messages.createInstallerShortcutsStepStarted());
	}

	@Override
	protected void describeApplyResult() {
		if (Thread.currentThread().isInterrupted()) {
			setApplyStatusDescription(IMessagesList.Messages.createInstallerShortcutsStepInterrupted());
		} else {
			setApplyStatusDescription(IMessagesList.Messages.createInstallerShortcutsStepCompleted());
		}
	}

	@Override
	protected void describeApplyFailure(final Throwable e) {
		setApplyStatusDescription(IMessagesList.Messages.createInstallerShortcutsStepFailed());
	}

	@Override
	protected void describeRollback() {
		setRollbackStatusDescription(
				getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.createInstallerShortcutsStepRollback());
	}

	@Override
	protected void describeRollbackResult() {
		if (Thread.currentThread().isInterrupted()) {
			setRollbackStatusDescription(
					getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.createInstallerShortcutsStepRollbackInterrupted());
		} else {
			setRollbackStatusDescription(
					getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.createInstallerShortcutsStepRollbackCompleted());
		}
	}

	@Override
	protected void describeRollbackFailure(final Throwable e) {
		setRollbackStatusDescription(
				getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.createInstallerShortcutsStepRollbackFailed());
	}

	@Override
	protected void doApply(final IInstallationListener listener) {
		final InstallerComponent installer = distroDataService.getDistroInfo().getInstaller();
		final ComponentKey componentKey = installer.getComponentKey();
		final List<ShortcutInfo> shortcuts = installer.getShortcuts();

		// An installer with no shortcuts leaves the inventory untouched.
		if (shortcuts.isEmpty()) {
			return;
		}

		Path currentProductsHome;
		// Uses the same monitor as CreateInventoryVersionStep, so the products home is read from a
		// consistent editing version.
		synchronized (centralInventory) {
			currentProductsHome = inventoryOperations.getEditingProductsHome(centralInventory);
		}

		// Shortcut targets resolve against the installer component's directory under that products
		// home.
		final Path componentDir = InstalledFilesLayout.getComponentDir(currentProductsHome, componentKey);

		// The product key is null because these shortcuts belong only to the installer component,
		// not to a product.
		createShortcutsAction.apply(shortcuts, null, componentKey, componentDir, createdShortcuts);
	}

	@Override
	protected void doRollback(final IInstallationListener listener) {
		// The component key is read again from the distribution info rather than kept from
		// doApply, so rollback does not depend on how far apply got.
		final ComponentKey componentKey = distroDataService.getDistroInfo().getInstaller().getComponentKey();
		createShortcutsAction.rollback(createdShortcuts, null, componentKey);
	}
}
