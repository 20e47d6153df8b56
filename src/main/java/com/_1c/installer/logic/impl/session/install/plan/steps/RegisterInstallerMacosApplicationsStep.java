/*
 * Registers the macOS application bundles declared by the installer's own component, which is read
 * from the distro info instead of from a product. As a plain AbstractStep it uses no shared
 * install context. Unlike the per-component steps, it does not check whether the component already
 * exists in the inventory. Both apply and rollback read the editing products home under the
 * central inventory lock and build the component directory from it. The action receives a null
 * product key and the registeredMacosApps list.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.RegisterMacosApplicationsAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.model.distro.distro.InstallerComponent;
import com._1c.installer.model.distro.macos.MacosApplicationInfo;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ComponentKey;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

class RegisterInstallerMacosApplicationsStep extends AbstractStep {

	private final CentralInventory centralInventory;
	private final IInventoryOperations inventoryOperations;
	private final IDistroDataService distroDataService;
	private final RegisterMacosApplicationsAction registerMacosAppsAction;

	/**
	 * This is the same list instance given to the action in doApply and in doRollback.
	 */
	private volatile List<MacosApplicationInfo> registeredMacosApps = new ArrayList<>();

	RegisterInstallerMacosApplicationsStep(CentralInventory centralInventory,
			IInventoryOperations inventoryOperations,
			IDistroDataService distroDataService,
			RegisterMacosApplicationsAction registerMacosAppsAction) {
		super(IMessagesList.Messages.registerInstallerMacosApplicationsStepDescription(), true);
		this.centralInventory = centralInventory;
		this.inventoryOperations = inventoryOperations;
		this.distroDataService = distroDataService;
		this.registerMacosAppsAction = registerMacosAppsAction;
	}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(IMessagesList.Messages.registerInstallerMacosApplicationsStepStarted());
	}

	@Override
	protected void describeApplyResult() {
		if (Thread.currentThread().isInterrupted()) {
			setApplyStatusDescription(IMessagesList.Messages.registerInstallerMacosApplicationsStepInterrupted());
		} else {
			setApplyStatusDescription(IMessagesList.Messages.registerInstallerMacosApplicationsStepCompleted());
		}
	}

	@Override
	protected void describeApplyFailure(Throwable e) {
		setApplyStatusDescription(IMessagesList.Messages.registerInstallerMacosApplicationsStepFailed());
	}

	@Override
	protected void describeRollback() {
		setRollbackStatusDescription(this.getApplyStatus().getPhaseDescription()
				+ " " + IMessagesList.Messages.registerInstallerMacosApplicationsStepRollback());
	}

	@Override
	protected void describeRollbackResult() {
		if (Thread.currentThread().isInterrupted()) {
			setRollbackStatusDescription(this.getApplyStatus().getPhaseDescription()
					+ " " + IMessagesList.Messages.registerInstallerMacosApplicationsStepRollbackInterrupted());
		} else {
			setRollbackStatusDescription(this.getApplyStatus().getPhaseDescription()
					+ " " + IMessagesList.Messages.registerInstallerMacosApplicationsStepRollbackCompleted());
		}
	}

	@Override
	protected void describeRollbackFailure(Throwable e) {
		setRollbackStatusDescription(this.getApplyStatus().getPhaseDescription()
				+ " " + IMessagesList.Messages.registerInstallerMacosApplicationsStepRollbackFailed());
	}

	@Override
	protected void doApply(IInstallationListener listener) {
		InstallerComponent installer = distroDataService.getDistroInfo().getInstaller();
		ComponentKey componentKey = installer.getComponentKey();
		List<MacosApplicationInfo> macosApps = installer.getMacosApplications();
		// With no apps declared for the installer, the step returns before taking the inventory
		// lock.
		if (macosApps.isEmpty()) {
			return;
		}

		Path currentProductsHome;
		synchronized (centralInventory) {
			currentProductsHome = getCurrentProductsHome();
		}
		Path componentDir = InstalledFilesLayout.getComponentDir(currentProductsHome, componentKey);
		// Null is passed as the product key because these apps are taken from the installer
		// component rather than from a product.
		registerMacosAppsAction.apply(macosApps, null, componentKey, componentDir, registeredMacosApps);
	}

	@Override
	protected void doRollback(IInstallationListener listener) {
		Path currentProductsHome;
		synchronized (centralInventory) {
			currentProductsHome = getCurrentProductsHome();
		}
		// The component key is not stored in a field, so rollback reads it again from the distro
		// info.
		ComponentKey componentKey = distroDataService.getDistroInfo().getInstaller().getComponentKey();
		Path componentDir = InstalledFilesLayout.getComponentDir(currentProductsHome, componentKey);
		registerMacosAppsAction.rollback(registeredMacosApps, null, componentKey, componentDir);
	}

	// should be called when synchronized(centralInventory)
	private Path getCurrentProductsHome() {
		return inventoryOperations.getEditingProductsHome(centralInventory);
	}
}
