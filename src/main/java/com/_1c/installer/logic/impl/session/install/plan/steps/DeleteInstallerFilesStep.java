/*
 * Deletes the installer component's own files while the installer is being uninstalled. The
 * previous inventory version, its installer component and its products home are read while holding
 * the CentralInventory lock. The lock is released before DeleteFilesAction is called on the
 * component directory. Unlike the component step, it requires both the previous version and the
 * installer component and fails without them, and it takes the products home from the previous
 * version. Rollback does nothing.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import static com._1c.installer.logic.impl.session.install.plan.steps.IMessagesList.Messages;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.DeleteFilesAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IInventoryMeta;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Installation step. Delete installer files while uninstalling Installer itself.
 */
class DeleteInstallerFilesStep extends AbstractStep {

	private final CentralInventory centralInventory;
	private final DeleteFilesAction deleteFilesAction;

	DeleteInstallerFilesStep(DeleteFilesAction deleteFilesAction, CentralInventory centralInventory) {
		super(Messages.deleteInstallerFilesStepDescription(), false);
		// Null arguments raise IllegalArgumentException at construction instead of a
		// NullPointerException later in doApply.
		Preconditions.checkArgument(centralInventory != null, "centralInventory must not be null");
		Preconditions.checkArgument(deleteFilesAction != null, "deleteComponentFilesAction must not be null");
		this.centralInventory = centralInventory;
		this.deleteFilesAction = deleteFilesAction;
	}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(Messages.deleteInstallerFilesStep());
	}

	@Override
	protected void describeApplyResult() {
		setApplyStatusDescription(Messages.deleteInstallerFilesStepCompleted());
	}

	@Override
	protected void describeApplyFailure(Throwable e) {
		setApplyStatusDescription(Messages.deleteInstallerFilesStepFailed());
	}

	@Override
	protected void doApply(IInstallationListener listener) {
		// These locals are filled inside the lock and used after it, so file deletion runs without
		// holding the inventory monitor.
		IInventoryVersion versionWhereRemovingInstallerLived;
		Optional<IInstallerComponent> installerComponentOpt;
		Path productsHome;
		synchronized (centralInventory) {
			versionWhereRemovingInstallerLived = centralInventory.getPreviousVersion();
			// Only the previous version still records the installer; a null here is reported as
			// IllegalStateException.
			Preconditions.checkState(versionWhereRemovingInstallerLived != null, "DeleteInstallerFilesStep must delete files from a dedicated inventory version mentioned in the context but it is null.");
			IInventoryMeta meta = versionWhereRemovingInstallerLived.getMetadataUninterruptibly();
			installerComponentOpt = meta.getInstallerComponent();
			Preconditions.checkState(installerComponentOpt.isPresent(), "DeleteInstallerFilesStep was planned but there is no Installer component in the saved inventory version to uninstall.");
			productsHome = meta.getProductsHome();
		}
		IInstallerComponent installerComponent = installerComponentOpt.get();

		// The root is the installer component's directory under the previous version's products
		// home, laid out by InstalledFilesLayout.
		Path rootDir = InstalledFilesLayout.getComponentDir(productsHome, installerComponent.getKey());
		// This overload takes no weight or progress tracker, unlike the call in
		// DeleteComponentFilesStep.
		deleteFilesAction.apply(versionWhereRemovingInstallerLived, installerComponent, rootDir);
	}

	@Override
	protected void doRollback(IInstallationListener listener) {
		// no rollback for this step
	}
}
