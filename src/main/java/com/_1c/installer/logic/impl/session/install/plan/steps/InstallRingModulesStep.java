/*
 * Registers one component's Ring modules with the ring command registry and undoes that on
 * rollback. Apply does nothing unless the shared product Context marks the component newly
 * installed, the component has Ring modules, and the current inventory does not already contain
 * it. It then builds one registration per module, pointing into the component directory under the
 * editing products home. The set the registry returns is kept and re-registered on rollback, after
 * the requested modules are unregistered. For a SINGLETON component replacing an older version
 * whose major.minor.patch differs, the old modules are unregistered too and added to that set.
 * Inventory reads happen inside synchronized blocks on the CentralInventory object.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.distro.service.ManifestPaths;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.gate.inventory.InventoryDataMapper;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractContextAwareStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.model.distro.component.ComponentRingModule;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.ring.support.IRingCommandRegistry;
import com._1c.installer.ring.support.RingModuleRegistration;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.inventory.RingModuleInfo;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Зарегистрировать модули Ring для компонента.
 */
class InstallRingModulesStep extends AbstractContextAwareStep<InstallProductStep.Context> {

	private final CentralInventory centralInventory;
	private final IInventoryOperations inventoryOperations;
	private final IRingCommandRegistry ringCommandRegistry;
	private final IDistroDataService distroDataService;
	private final ProductKey productKey;
	private final ComponentKey componentKey;
	private final String productName;
	private final String componentName;

	/**
	 * Both start as empty sets, so rollback after an apply that returned early has nothing to
	 * unregister or restore.
	 */
	private volatile Set<RingModuleRegistration> unregisteredModules = ImmutableSet.of();
	private volatile Set<RingModuleRegistration> registeredModules = ImmutableSet.of();

	InstallRingModulesStep(CentralInventory centralInventory,
			IInventoryOperations inventoryOperations,
			IRingCommandRegistry ringCommandRegistry,
			IDistroDataService distroDataService,
			ProductKey productKey,
			ComponentKey componentKey,
			String productName,
			String componentName) {

		super(IMessagesList.Messages.installRingModulesStepDescription(productName, componentName), true);
		this.centralInventory = centralInventory;
		this.inventoryOperations = inventoryOperations;
		this.ringCommandRegistry = ringCommandRegistry;
		this.distroDataService = distroDataService;
		this.productKey = productKey;
		this.componentKey = componentKey;
		this.productName = productName;
		this.componentName = componentName;
	}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(IMessagesList.Messages.installRingModulesStepStarted(productName, componentName));
	}

	@Override
	protected void describeApplyResult() {
		// Checks the thread's interrupt flag. removeOldSingletonRingModules restores that flag and
		// returns normally on InterruptedException, so such a run gets the interrupted text
		// instead of a failure.
		if (Thread.currentThread().isInterrupted()) {
			setApplyStatusDescription(
					IMessagesList.Messages.installRingModulesStepInterrupted(productName, componentName));
		} else {
			setApplyStatusDescription(
					IMessagesList.Messages.installRingModulesStepCompleted(productName, componentName));
		}
	}

	@Override
	protected void describeApplyFailure(Throwable e) {
		setApplyStatusDescription(IMessagesList.Messages.installRingModulesStepFailed(productName, componentName));
	}

	@Override
	protected void describeRollback() {
		setRollbackStatusDescription(
				getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.installRingModulesStepRollback());
	}

	@Override
	protected void describeRollbackResult() {
		if (Thread.currentThread().isInterrupted()) {
			setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " "
					+ IMessagesList.Messages.installRingModulesStepRollbackInterrupted());
		} else {
			setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " "
					+ IMessagesList.Messages.installRingModulesStepRollbackCompleted());
		}
	}

	@Override
	protected void describeRollbackFailure(Throwable e) {
		setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " "
				+ IMessagesList.Messages.installRingModulesStepRollbackFailed());
	}

	@Override
	protected void doApply(IInstallationListener listener) {
		// Only components marked through Context.markInstalled get their modules registered; any
		// other component leaves this step with nothing to do.
		if (!context.isNewlyInstalled(componentKey)) {
			return;
		}

		final DistroComponentInfo component = distroDataService.getProduct(productKey)
				.getComponent(componentKey);
		if (!component.hasRingModules()) {
			return;
		}

		final Path currentProductsHome;

		// Доступ к данным inventory синхронизируется
		synchronized (centralInventory) {
			// A component already present in the current inventory is logged at debug level and
			// skipped.
			if (inventoryOperations.componentExistsInCurrent(centralInventory, componentKey)) {
				logger.debug("Ring modules registration is skipped because {} was already installed", componentKey);
				return;
			}

			// Read under the same lock as the existence check, so both answers come from the same
			// inventory state.
			currentProductsHome = inventoryOperations.getEditingProductsHome(centralInventory);
		}

		final Set<RingModuleRegistration> toRegister = new HashSet<>();
		for (ComponentRingModule ringModule: component.getRingModules()) {
			// Each module's manifest file is converted to a relative path and resolved against the
			// component's directory in the editing products home.
			Path ringModuleFile = InstalledFilesLayout.getComponentDir(currentProductsHome, componentKey)
					.resolve(ManifestPaths.toRelativePath(ringModule.getFile()));

			// A registration carries the module name plus the new component's architecture and
			// version.
			toRegister.add(new RingModuleRegistration(ringModule.getName(), componentKey.getArchitecture(),
					componentKey.getVersion(), ringModuleFile));
		}

		// registeredModules is assigned only after registerRingModules returns, so if registration
		// throws, rollback does not unregister anything.
		unregisteredModules = ringCommandRegistry.registerRingModules(toRegister);
		registeredModules = toRegister;

		InclusionType inclusionType = InventoryDataMapper.convertInclusionType(component.getInclusionType());
		// при этом если мы обновляемся мы должны удалить старую версию кольцевых модулей
		if (inclusionType == InclusionType.SINGLETON && context.hasPlannedToRemove(componentKey.getId())) {
			removeOldSingletonRingModules();
		}
	}

	@Override
	protected void doRollback(IInstallationListener listener) {
		// Same guard as apply, so rollback never touches modules of a component this session did
		// not install.
		if (!context.isNewlyInstalled(componentKey)) {
			return;
		}

		// сначала удаляем все Ring модули, которые успешно зарегистрировали
		if (!registeredModules.isEmpty()) {
			ringCommandRegistry.unregisterRingModules(registeredModules);
		}

		// а затем добавляем старые версии модулей
		if (!unregisteredModules.isEmpty()) {
			ringCommandRegistry.registerRingModules(unregisteredModules);
		}
	}

	private void removeOldSingletonRingModules() {
		ComponentKey oldComponentKey;
		// Информация из Ring модулей предыдущей версии компонента
		List<RingModuleInfo> infos;
		// Операции с inventory-данными должны быть атомарны
		synchronized (centralInventory) {
			// The current inventory version still describes the old installation. A null value
			// means a removal was planned with no inventory behind it, and checkState throws
			// IllegalStateException.
			IInventoryVersion oldInventoryVersion = centralInventory.getCurrentVersion();
			Preconditions.checkState(oldInventoryVersion != null,
					"OldInventoryVersion must not be null if component is marked toRemoved.");
			try {
				// загрузить информацию из файлов метаданных
				oldInventoryVersion.loadComponentAttributes();

				// Finds the component with the same id in the old inventory, whatever its version;
				// throws IllegalStateException if none exists.
				IComponent component = oldInventoryVersion.getMetadata().componentsStream()
						.filter(c -> c.getId().equals(componentKey.getId()))
						.findAny()
						.orElseThrow(() -> new IllegalStateException(
								"Component must be present if component is marked toRemoved."));
				oldComponentKey = component.getKey();
				// For example, new 3.1.2 over old 3.1.2 with different build metadata counts as
				// the same version, so the old registrations are left alone.
				if (isSameVersion(oldComponentKey)) {
					// если версии совпадают то Ring модули надо оставить
					return;
				}

				infos = component.getRingModules();
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the old modules stay registered.
				Thread.currentThread().interrupt();
				return;
			}
		}
		
		// An old version without Ring modules has nothing to unregister.
		if (infos.isEmpty()) {
			return;
		}
		// Снять регистрацию Ring модулей предыдущей версии компонента и запомнить их для восстановления при откате
		ringCommandRegistry.unregisterRingModules(oldComponentKey.getVersion(), oldComponentKey.getArchitecture(),
				infos.stream().map(RingModuleInfo::getName).collect(Collectors.toSet()));
		
		// Old modules are added to unregisteredModules with the file paths recorded in the old
		// inventory, so rollback registers them again.
		infos.stream()
				.map(m -> new RingModuleRegistration(m.getName(), oldComponentKey.getArchitecture(),
						oldComponentKey.getVersion(), m.getFile()))
				.forEach(unregisteredModules::add);
		
	}

	/**
	 * Версии ComponentKey считаются равными при совпадении мажорных, минорных и patch полей semantic version, при этом
	 * metadata не учитывается.
	 *
	 * @return true в случае если версии ComponentKey равны
	 */
	private boolean isSameVersion(ComponentKey oldComponentKey) {
		SemanticVersion version = componentKey.getVersion();
		SemanticVersion oldVersion = oldComponentKey.getVersion();
		// Only major, minor and patch are compared: 1.2.3+b5 against 1.2.3+b7 gives true, 1.2.3
		// against 1.2.4 gives false.
		return version.getMajor() == oldVersion.getMajor() &&
				version.getMinor() == oldVersion.getMinor() &&
				version.getPatch() == oldVersion.getPatch();
	}
}
