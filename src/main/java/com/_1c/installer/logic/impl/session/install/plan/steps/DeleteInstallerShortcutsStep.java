/*
 * Deletes the installer's own shortcuts recorded in the previous inventory version. Inside the
 * CentralInventory lock it loads the previous version's component snapshots, reads the installer
 * component, and keeps it only if it has shortcuts. DeleteShortcutsAction is then called outside
 * the lock. No previous version, no installer component, or no shortcuts all make the step do
 * nothing.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import static com._1c.installer.logic.impl.session.install.plan.steps.IMessagesList.Messages;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.DeleteShortcutsAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.packaging.inventory.IInstalledShortcutsContainer;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IInventoryVersion;

import java.util.Optional;

/**
 * Installation step. Delete installer's own shortcuts while uninstalling Installer itself.
 */
class DeleteInstallerShortcutsStep extends AbstractStep {

	private final CentralInventory centralInventory;

	private final DeleteShortcutsAction action;

	DeleteInstallerShortcutsStep(CentralInventory centralInventory, DeleteShortcutsAction action) {
		super(Messages.deleteInstallerShortcutsStepDescription(), false);
		this.centralInventory = centralInventory;
		this.action = action;
	}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(Messages.deleteInstallerShortcutsStep());
	}

	@Override
	protected void describeApplyResult() {
		setApplyStatusDescription(Messages.deleteInstallerShortcutsStepCompleted());
	}

	@Override
	protected void describeApplyFailure(Throwable e) {
		setApplyStatusDescription(Messages.deleteInstallerShortcutsStepFailed());
	}

	@Override
	protected void doApply(IInstallationListener listener) {
		IInstallerComponent installerComponent;
		synchronized (centralInventory) {
			installerComponent = Optional.ofNullable(centralInventory.getPreviousVersion())
					.flatMap(v -> {
						// Snapshots are loaded first, and the installer component is read from
						// metadata afterwards in the same lambda while the lock is still held.
						v.loadComponentSnapshotsUninterruptibly();
						return v.getMetadataUninterruptibly().getInstallerComponent();
					})
					.filter(IInstalledShortcutsContainer::hasShortcuts)
					.orElse(null);
		}
		if (installerComponent != null) {
			// The product key argument is null here, whereas DeleteComponentShortcutsStep passes
			// its product key; the component key is the installer's own.
			action.apply(installerComponent, null, installerComponent.getKey());
		}

	}
}
