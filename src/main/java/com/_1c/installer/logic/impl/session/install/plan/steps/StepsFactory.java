/*
 * Builds every step object that the installer's plans run for installing, uninstalling and
 * modifying products and for installing, reinstalling or removing the installer itself. Each
 * factory method checks its arguments, resolves a readable name of the form "display name
 * (version)" and hands the name, the caller's keys or parameters and the shared services in its
 * fields to the step's constructor. Names for items about to be installed are read from the
 * distribution data. Names for items being removed or modified are read from what is already
 * installed on the target host, so those calls throw when the item is absent. Composite steps take
 * a list of already-built child steps, so callers build the children first and the parent last.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.chassis.os.hw.IHardwareProfile;
import com._1c.chassis.os.user.linux.ILinuxUserService;
import com._1c.chassis.os.user.windows.IWindowsUserService;
import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.info.IInstallerInfoService;
import com._1c.installer.logic.impl.session.core.InstallerComponentVersionsAnalyzer;
import com._1c.installer.logic.impl.session.core.ParametersResolver;
import com._1c.installer.logic.impl.session.distro.DistroSignatureStatusValidator;
import com._1c.installer.logic.impl.session.gate.host.FileOperations;
import com._1c.installer.logic.impl.session.gate.host.TargetDiskService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.gate.inventory.InventoryState;
import com._1c.installer.logic.impl.session.host.TargetHostService;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.AppendToPathEnvAction;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.CollectUnchangedFilesAction;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.CopyFilesAction;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.CreateShortcutsAction;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.DeleteFilesAction;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.DeleteFromPathEnvAction;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.DeleteShortcutsAction;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.RegisterMacosApplicationsAction;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.RegisterUriSchemesAction;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.UnregisterMacosApplicationsAction;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.UnregisterUriSchemesAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.IStep;
import com._1c.installer.logic.impl.session.install.plan.steps.base.InstallationSuspensionRoutine;
import com._1c.installer.logic.impl.session.install.plan.steps.base.ProgressTracker;
import com._1c.installer.logic.session.install.IUserParameters;
import com._1c.installer.logic.session.install.InstallationActionRequest;
import com._1c.installer.logic.session.install.LinuxUserParameters;
import com._1c.installer.logic.session.install.ProductInstallationParams;
import com._1c.installer.logic.session.install.ProductModificationParams;
import com._1c.installer.logic.session.install.ProductUninstallationParams;
import com._1c.installer.logic.session.install.WindowsUserParameters;
import com._1c.installer.ring.support.IRingCommandRegistry;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Фабрика создания шагов мастеров. Создает все шаги.
 */
@SuppressWarnings("unused")
public class StepsFactory {

	/**
	 * Shared inventory handed to many of the steps built here, including every commit,
	 * inventory-version, registration and unregistration step.
	 */
	@Inject
	private CentralInventory centralInventory;

	/**
	 * Read by createManageProductUserStep to compare the current OS type, and also passed to the
	 * prerequisites check.
	 */
	@Inject
	private IEnvironment environment;

	/**
	 * Used only by the prerequisites check step.
	 */
	@Inject
	private TargetDiskService targetDiskService;

	/**
	 * Passed to the prerequisites check, to each Create*InventoryVersionStep and to the step that
	 * deletes old singleton files.
	 */
	@Inject
	private InventoryState inventoryState;

	/**
	 * Source of display names for products and components taken from the distribution. Also passed
	 * to steps that read distribution content when copying files or registering shortcuts, URI
	 * schemes, macOS applications, ring modules and PATH entries.
	 */
	@Inject
	private IDistroDataService distroDataService;

	/**
	 * Used only inside this factory to look up display names of installed products and components;
	 * no step receives it.
	 */
	@Inject
	private TargetHostService targetHostService;

	/**
	 * Passed to the file-copy, shortcut, URI-scheme, macOS-application and ring-module steps,
	 * alongside the central inventory.
	 */
	@Inject
	private IInventoryOperations inventoryOperations;

	/**
	 * Given only to the prerequisites check step.
	 */
	@Inject
	private DistroSignatureStatusValidator distroSignatureStatusValidator;

	/** TODO дерево зависимостей при создании фабрики хорошо бы проверить */
	@Inject
	private javax.inject.Provider<AppendToPathEnvAction> appendToPathEnvActionProvider;

	/** TODO дерево зависимостей при создании фабрики хорошо бы проверить */
	@Inject
	private javax.inject.Provider<CopyFilesAction> copyFilesActionProvider;

	/** TODO дерево зависимостей при создании фабрики хорошо бы проверить */
	@Inject
	private javax.inject.Provider<CreateShortcutsAction> createShortcutsActionProvider;

	/** TODO дерево зависимостей при создании фабрики хорошо бы проверить */
	@Inject
	private javax.inject.Provider<RegisterUriSchemesAction> registerUriSchemesActionProvider;

	/** TODO дерево зависимостей при создании фабрики хорошо бы проверить */
	@Inject
	private javax.inject.Provider<RegisterMacosApplicationsAction> registerMacosAppsActionProvider;

	/** TODO дерево зависимостей при создании фабрики хорошо бы проверить */
	@Inject
	private javax.inject.Provider<DeleteFromPathEnvAction> deleteFromPathEnvActionProvider;

	/** TODO дерево зависимостей при создании фабрики хорошо бы проверить */
	@Inject
	private javax.inject.Provider<CollectUnchangedFilesAction> collectUnchangedFilesActionProvider;

	/**
	 * Shared by the steps that install and delete ring modules for a component.
	 */
	@Inject
	private IRingCommandRegistry ringCommandRegistry;

	/** TODO дерево зависимостей при создании фабрики хорошо бы проверить */
	@Inject
	private javax.inject.Provider<DeleteFilesAction> deleteFilesActionProvider;

	/** TODO дерево зависимостей при создании фабрики хорошо бы проверить */
	@Inject
	private javax.inject.Provider<DeleteShortcutsAction> deleteShortcutsActionProvider;

	/** TODO дерево зависимостей при создании фабрики хорошо бы проверить */
	@Inject
	private javax.inject.Provider<UnregisterUriSchemesAction> unregisterUriSchemesActionProvider;

	/** TODO дерево зависимостей при создании фабрики хорошо бы проверить */
	@Inject
	private javax.inject.Provider<UnregisterMacosApplicationsAction> unregisterMacosAppsActionProvider;

	/** TODO дерево зависимостей при создании фабрики хорошо бы проверить */
	@Inject
	private javax.inject.Provider<InstallerComponentVersionsAnalyzer> installerAnalyzerProvider;

	/** TODO дерево зависимостей при создании фабрики хорошо бы проверить */
	@Inject
	private javax.inject.Provider<FileOperations> fileOperationsProvider;

	/** TODO дерево зависимостей при создании фабрики хорошо бы проверить */
	@Inject
	private javax.inject.Provider<ILinuxUserService> linuxUserServiceProvider;

	/** TODO дерево зависимостей при создании фабрики хорошо бы проверить */
	@Inject
	private javax.inject.Provider<IWindowsUserService> windowsUserServiceProvider;

	/** TODO дерево зависимостей при создании фабрики хорошо бы проверить */
	@Inject
	private javax.inject.Provider<IHardwareProfile> hardwareProfileProvider;

	/** TODO дерево зависимостей при создании фабрики хорошо бы проверить */
	@Inject
	private javax.inject.Provider<ParametersResolver> parametersResolverProvider;

	/**
	 * Given only to the prerequisites check step.
	 */
	@Inject
	private IInstallerInfoService installerInfoService;

	/**
	 * Локаль для отображения сообщений
	 */
	@Inject
	@Named(value = "InstallerLocale")
	private Locale locale;

	/**
	 * Builds the pre-flight check for a request. The analyzer is taken from its provider now, but
	 * the Windows user, Linux user and hardware providers are passed as providers, so the step
	 * itself decides whether and when to obtain those services.
	 */
	@Nonnull
	public CheckPrerequisitesStep createCheckPrerequisitesStep(InstallationActionRequest request) {
		// A null request fails here with IllegalArgumentException before any provider is touched.
		Preconditions.checkArgument(request != null, "request must not be null");

		// TODO Полный список зависимостей шага, проверить создание
		return new CheckPrerequisitesStep(environment, targetDiskService, centralInventory, inventoryState,
				distroDataService, installerAnalyzerProvider.get(), request, distroSignatureStatusValidator,
				windowsUserServiceProvider, linuxUserServiceProvider, hardwareProfileProvider, locale, installerInfoService);
	}

	/**
	 * Builds the step that deletes the directories listed in the request; it gets no services from
	 * this factory.
	 */
	@Nonnull
	public DeleteConfirmedDirectoriesStep createDeleteConfirmedDirectoriesStep(InstallationActionRequest request) {
		Preconditions.checkArgument(request != null, "request must not be null");

		// TODO Полный список зависимостей шага, проверить создание
		return new DeleteConfirmedDirectoriesStep(request);
	}

	/**
	 * Builds the composite step for installing one product. The steps list holds the child steps
	 * the caller built earlier for this product, and the tracker and suspension routine are shared
	 * with those children.
	 */
	@Nonnull
	public InstallProductStep createInstallProductStep(ProductInstallationParams productParams, List<IStep> steps,
			ProgressTracker progressTracker, InstallationSuspensionRoutine installationSuspensionRoutine) {
		// The four checks run in order, and the first null argument throws
		// IllegalArgumentException with its own message.
		Preconditions.checkArgument(productParams != null, "productParams must not be null");
		Preconditions.checkArgument(steps != null, "steps must not be null");
		Preconditions.checkArgument(progressTracker != null, "progressTracker must not be null");
		Preconditions.checkArgument(installationSuspensionRoutine != null,
				"installationSuspensionRoutine must not be null");

		// TODO Полный список зависимостей шага, проверить создание
		String productName = getDistroProductName(productParams.getKey());
		// The product is not yet on the host, so its name comes from the distribution through
		// getDistroProductName.
		return new InstallProductStep(productParams, productName, steps, progressTracker, installationSuspensionRoutine);
	}

	/**
	 * Builds the step that copies one component's files. compWeight, compMbWeight and
	 * rawCompSizeBytes describe the component's share of the work for progress reporting, and they
	 * are passed through as given.
	 */
	@Nonnull
	public CopyComponentFilesStep createCopyComponentFilesStep(ProductKey productKey, ComponentKey componentKey,
			double compWeight, BigDecimal compMbWeight, BigInteger rawCompSizeBytes, ProgressTracker progressTracker,
			InstallationSuspensionRoutine installationSuspensionRoutine) {
		// Only the keys, the tracker and the suspension routine are checked here.
		Preconditions.checkArgument(productKey != null, "productKey must not be null");
		Preconditions.checkArgument(componentKey != null, "componentKey must not be null");
		Preconditions.checkArgument(progressTracker != null, "progressTracker must not be null");
		Preconditions.checkArgument(installationSuspensionRoutine != null,
				"installationSuspensionRoutine must not be null");

		// The name is resolved from the distribution before the step is built, because the
		// component has not been installed yet.
		String productName = getDistroProductName(productKey);
		// TODO Полный список зависимостей шага, проверить создание
		return new CopyComponentFilesStep(centralInventory, inventoryOperations, distroDataService,
				copyFilesActionProvider.get(), collectUnchangedFilesActionProvider.get(), productKey, componentKey,
				compWeight, compMbWeight, rawCompSizeBytes, progressTracker, installationSuspensionRoutine,
				productName);
	}

	/**
	 * Builds the step that commits the inventory after a product is installed; its product name
	 * comes from the distribution.
	 */
	@Nonnull
	public InstallProductCommitInventoryStep createInstallProductCommitInventoryStep(ProductInstallationParams installParams) {
		// installParams is dereferenced directly, so a null argument fails at this call.
		String productName = getDistroProductName(installParams.getKey());
		// TODO Полный список зависимостей шага, проверить создание
		return new InstallProductCommitInventoryStep(centralInventory, productName);
	}

	/**
	 * Builds the inventory commit for an uninstallation. The product must still be installed when
	 * this method is called, or getInstalledProductName throws IllegalArgumentException.
	 */
	@Nonnull
	public UninstallProductCommitInventoryStep createUninstallProductCommitInventoryStep(ProductUninstallationParams uninstallParams) {
		String productName = getInstalledProductName(uninstallParams.getKey());
		return new UninstallProductCommitInventoryStep(centralInventory, productName);
	}

	/**
	 * Builds the inventory commit for a modification; the name is taken from the installed
	 * product, as in the uninstall case.
	 */
	@Nonnull
	public ModifyProductCommitInventoryStep createModifyProductCommitInventoryStep(ProductModificationParams modificationParams) {
		String productName = getInstalledProductName(modificationParams.getKey());
		return new ModifyProductCommitInventoryStep(centralInventory, productName);
	}

	/**
	 * Builds the inventory commit for installing or reinstalling the installer; no product name is
	 * involved.
	 */
	@Nonnull
	public InstallReinstallInstallerCommitInventoryStep createInstallReinstallInstallerCommitInventoryStep() {
		return new InstallReinstallInstallerCommitInventoryStep(centralInventory);
	}

	/**
	 * Builds the step that deletes one installed component's files. A null progressTracker is
	 * allowed and is passed to the step unchanged; the locale is passed for the step's messages.
	 */
	@Nonnull
	public DeleteComponentFilesStep createDeleteComponentFilesStep(ProductKey productKey, ComponentKey componentKey,
			@Nullable ProgressTracker progressTracker) {
		Preconditions.checkArgument(productKey != null, "productKey must be not null");
		Preconditions.checkArgument(componentKey != null, "componenyKey must be not null");

		// Both names come from the host, so the product and this component must both be installed
		// when the step is built; otherwise IllegalArgumentException is thrown.
		String productName = getInstalledProductName(productKey);
		String componentName = getInstalledComponentName(productKey, componentKey);

		// TODO Полный список зависимостей шага, проверить создание
		return new DeleteComponentFilesStep(centralInventory, locale, deleteFilesActionProvider.get(), productKey,
				componentKey, progressTracker, productName, componentName);
	}

	/**
	 * Builds the step that removes a component's ring modules. The step receives the component key
	 * and the resolved names but not the product key.
	 */
	public @Nonnull DeleteRingModulesStep createDeleteRingModulesStep(ProductKey productKey, ComponentKey componentKey) {
		Preconditions.checkArgument(productKey != null, "productKey must be not null");
		Preconditions.checkArgument(componentKey != null, "componenyKey must be not null");

		// The names are looked up on the host, in the same way as for the other component removal
		// steps.
		String productName = getInstalledProductName(productKey);
		String componentName = getInstalledComponentName(productKey, componentKey);

		// TODO Полный список зависимостей шага, проверить создание
		return new DeleteRingModulesStep(centralInventory, inventoryOperations, ringCommandRegistry, componentKey, productName,
				componentName);
	}

	/**
	 * Builds the step that removes the product's registration; it receives the full uninstallation
	 * parameters and the installed product name.
	 */
	@Nonnull
	public UnregisterProductStep createUnregisterProductStep(ProductUninstallationParams params) {
		Preconditions.checkArgument(params != null, "params must be not null");
		String productName = getInstalledProductName(params.getKey());
		return new UnregisterProductStep(centralInventory, params, productName);
	}

	/**
	 * Builds the step that deletes a whole product's files. The tracker may be null, and a fresh
	 * delete-files action is taken from its provider at each call.
	 */
	@Nonnull
	public DeleteProductFilesStep createDeleteProductFilesStep(ProductUninstallationParams params,
			@Nullable ProgressTracker progressTracker) {
		Preconditions.checkArgument(params != null, "params must be not null");
		String productName = getInstalledProductName(params.getKey());
		return new DeleteProductFilesStep(centralInventory, locale, deleteFilesActionProvider.get(), params,
				progressTracker, productName);
	}

	/**
	 * Builds the step that deletes a product's shortcuts from the uninstall parameters, using the
	 * installed product name.
	 */
	@Nonnull
	public DeleteProductShortcutsStep createDeleteProductShortcutsStep(ProductUninstallationParams params) {
		Preconditions.checkArgument(params != null, "params must be not null");
		String productName = getInstalledProductName(params.getKey());
		return new DeleteProductShortcutsStep(centralInventory, inventoryOperations, deleteShortcutsActionProvider.get(),
				params, productName);
	}

	/**
	 * Component-level counterpart of the product shortcut deletion; both names are read from the
	 * host inventory.
	 */
	public @Nonnull DeleteComponentShortcutsStep createDeleteComponentShortcutsStep(ProductKey productKey,
			ComponentKey componentKey) {
		Preconditions.checkArgument(productKey != null, "productKey must be not null");
		Preconditions.checkArgument(componentKey != null, "componentKey must be not null");
		String productName = getInstalledProductName(productKey);
		String componentName = getInstalledComponentName(productKey, componentKey);

		// TODO Полный список зависимостей шага, проверить создание
		return new DeleteComponentShortcutsStep(centralInventory, inventoryOperations, deleteShortcutsActionProvider.get(),
				productKey, productName, componentKey, componentName);
	}

	/**
	 * Builds the step that unregisters the URI schemes of a product being uninstalled.
	 */
	public @Nonnull UnregisterProductUriSchemesStep createUnregisterProductUriSchemesStep(ProductUninstallationParams params) {
		Preconditions.checkArgument(params != null, "params must be not null");
		String productName = getInstalledProductName(params.getKey());

		// TODO Полный список зависимостей шага, проверить создание
		return new UnregisterProductUriSchemesStep(centralInventory, inventoryOperations, unregisterUriSchemesActionProvider.get(),
				params, productName);
	}

	/**
	 * Component-level URI-scheme unregistration. The product and component keys are passed
	 * together with both resolved names.
	 */
	public @Nonnull UnregisterComponentUriSchemesStep createUnregisterComponentUriSchemesStep(ProductKey productKey,
			ComponentKey componentKey) {
		Preconditions.checkArgument(productKey != null, "productKey must be not null");
		Preconditions.checkArgument(componentKey != null, "componentKey must be not null");

		String productName = getInstalledProductName(productKey);
		String componentName = getInstalledComponentName(productKey, componentKey);

		// TODO Полный список зависимостей шага, проверить создание
		return new UnregisterComponentUriSchemesStep(centralInventory, inventoryOperations, unregisterUriSchemesActionProvider.get(),
				productKey, productName, componentKey, componentName);
	}

	/**
	 * Builds the step that unregisters a product's macOS applications during uninstallation.
	 */
	public @Nonnull UnregisterProductMacosApplicationsStep createUnregisterProductMacosApplicationsStep(
			ProductUninstallationParams params) {
		Preconditions.checkArgument(params != null, "params must be not null");
		String productName = getInstalledProductName(params.getKey());

		// TODO Полный список зависимостей шага, проверить создание
		return new UnregisterProductMacosApplicationsStep(centralInventory, inventoryOperations, unregisterMacosAppsActionProvider.get(),
				params, productName);
	}

	/**
	 * Component-level macOS-application unregistration. It fails with IllegalArgumentException if
	 * either the product or the component is not installed.
	 */
	public @Nonnull UnregisterComponentMacosApplicationsStep createUnregisterComponentMacosApplicationsStep(ProductKey productKey,
			ComponentKey componentKey) {
		Preconditions.checkArgument(productKey != null, "productKey must be not null");
		Preconditions.checkArgument(componentKey != null, "componentKey must be not null");
		String productName = getInstalledProductName(productKey);
		String componentName = getInstalledComponentName(productKey, componentKey);

		// TODO Полный список зависимостей шага, проверить создание
		return new UnregisterComponentMacosApplicationsStep(centralInventory, inventoryOperations, unregisterMacosAppsActionProvider.get(),
				productKey, productName, componentKey, componentName);
	}

	/**
	 * Builds the step that removes a component's PATH entries. It gets the component key, a
	 * delete-from-path action and the two installed names.
	 */
	public @Nonnull DeleteComponentPathsStep createDeleteComponentPathsStep(ProductKey productKey, ComponentKey componentKey) {
		Preconditions.checkArgument(productKey != null, "productKey must be not null");
		Preconditions.checkArgument(componentKey != null, "componentKey must be not null");
		String productName = getInstalledProductName(productKey);
		String componentName = getInstalledComponentName(productKey, componentKey);

		// TODO Полный список зависимостей шага, проверить создание
		return new DeleteComponentPathsStep(centralInventory, componentKey, deleteFromPathEnvActionProvider.get(), productName, componentName);
	}

	/**
	 * Builds the step that removes the installer's own PATH entries; it needs no arguments.
	 */
	public @Nonnull DeleteInstallerPathsStep createDeleteInstallerPathsStep() {
		// TODO Полный список зависимостей шага, проверить создание
		return new DeleteInstallerPathsStep(centralInventory, deleteFromPathEnvActionProvider.get());
	}

	/**
	 * Builds the composite uninstallation step over the given child steps. Unlike install and
	 * modify, it takes no suspension routine but does receive the central inventory.
	 */
	@Nonnull
	public UninstallProductStep createUninstallProductStep(ProductUninstallationParams params, List<IStep> steps,
			ProgressTracker progressTracker) {
		Preconditions.checkArgument(params != null, "params must be not null");
		Preconditions.checkArgument(steps != null, "steps must be not null");
		Preconditions.checkArgument(progressTracker != null, "progressTracker must be not null");

		// Reading the name from the host ties this step to a product that is installed at planning
		// time.
		String productName = getInstalledProductName(params.getKey());
		Preconditions.checkState(productName != null, "Product " + params.getKey() + " must present in the inventory.");

		return new UninstallProductStep(params, productName, steps, centralInventory, progressTracker);
	}

	/**
	 * Builds the composite modification step over its child steps, with the tracker, the
	 * suspension routine and the central inventory.
	 */
	@Nonnull
	public ModifyProductStep createModifyProductStep(ProductModificationParams params, List<IStep> steps,
			ProgressTracker progressTracker, InstallationSuspensionRoutine installationSuspensionRoutine) {
		Preconditions.checkArgument(params != null, "params must be not null");
		Preconditions.checkArgument(steps != null, "steps must be not null");
		Preconditions.checkArgument(progressTracker != null, "progressTracker must be not null");

		// The product being modified must already be installed, so its name is read from the host.
		String productName = getInstalledProductName(params.getKey());
		Preconditions.checkState(productName != null, "Product " + params.getKey() + " must present in the inventory.");

		return new ModifyProductStep(params, productName, steps, progressTracker, installationSuspensionRoutine, centralInventory);
	}

	/**
	 * Builds the step that creates an inventory version for installing or reinstalling the
	 * installer, using the request and the inventory state.
	 */
	@Nonnull
	public CreateInstallReinstallInstallerInventoryVersionStep createCreateInstallReinstallInstallerInventoryVersionStep(
			InstallationActionRequest request) {
		Preconditions.checkArgument(request != null, "request must be not null");
		return new CreateInstallReinstallInstallerInventoryVersionStep(centralInventory, inventoryState, request);
	}

	/**
	 * Builds the step that creates an inventory version for installing a product; both arguments
	 * are required.
	 */
	@Nonnull
	public CreateInstallProductInventoryVersionStep createCreateInstallProductInventoryVersionStep(
			InstallationActionRequest request, ProductInstallationParams installParams) {
		Preconditions.checkArgument(request != null, "request must be not null");
		Preconditions.checkArgument(installParams != null, "installParams must be not null");

		// The name comes from the distribution because the product is not installed yet.
		String productName = getDistroProductName(installParams.getKey());
		return new CreateInstallProductInventoryVersionStep(centralInventory, inventoryState, request, productName);
	}

	/**
	 * Builds the step that creates an inventory version for an uninstallation. The name comes from
	 * the host, so the product must still be installed.
	 */
	@Nonnull
	public CreateUninstallProductInventoryVersionStep createCreateUninstallProductInventoryVersionStep(
			InstallationActionRequest request, ProductUninstallationParams uninstallParams) {
		Preconditions.checkArgument(request != null, "request must be not null");
		Preconditions.checkArgument(uninstallParams != null, "uninstallParams must be not null");

		String productName = getInstalledProductName(uninstallParams.getKey());
		return new CreateUninstallProductInventoryVersionStep(centralInventory, inventoryState, request, productName);
	}

	/**
	 * Builds the step that creates an inventory version for a modification, naming the product
	 * from its installed entry.
	 */
	@Nonnull
	public CreateModifyProductInventoryVersionStep createCreateModifyProductInventoryVersionStep(
			InstallationActionRequest request, ProductModificationParams modifyParams) {
		Preconditions.checkArgument(request != null, "request must be not null");
		Preconditions.checkArgument(modifyParams != null, "modifyParams must be not null");

		String productName = getInstalledProductName(modifyParams.getKey());
		return new CreateModifyProductInventoryVersionStep(centralInventory, inventoryState, request, productName);
	}

	/**
	 * Builds the step that updates a product's registration during modification and returns it
	 * typed only as IStep. It uses the installed name and the distribution data.
	 */
	public IStep planProductModificationStep(ProductModificationParams modifyParams) {
		Preconditions.checkArgument(modifyParams != null, "modifyParams must not be null");

		String productName = getInstalledProductName(modifyParams.getKey());
		return new ModifyProductRegistrationStep(centralInventory, distroDataService, modifyParams, productName);
	}

	/**
	 * Builds the step that deletes old singleton files for a product that is being installed. It
	 * uses the inventory state, a file-operations object from its provider and the distribution
	 * name of the product.
	 */
	public DeleteOldSingletonFilesStep createDeleteOldSingletonFilesStep(InstallationActionRequest request,
			ProductKey productKey) {
		Preconditions.checkArgument(request != null, "request must not be null");
		Preconditions.checkArgument(productKey != null, "productKey must not be null");

		String productName = getDistroProductName(productKey);
		return new DeleteOldSingletonFilesStep(inventoryState, fileOperationsProvider.get(), request, productName);
	}

	/**
	 * Builds the step that installs a component's ring modules. Both names come from the
	 * distribution, and the step receives the registry, the inventory services and both keys.
	 */
	@Nonnull
	public InstallRingModulesStep createRegisterRingModulesStep(ProductKey productKey, ComponentKey componentKey) {
		Preconditions.checkArgument(componentKey != null, "componentKey must not be null");

		String productName = getDistroProductName(productKey);
		String componentName = getDistroComponentName(productKey, componentKey);
		return new InstallRingModulesStep(centralInventory, inventoryOperations, ringCommandRegistry, distroDataService,
				productKey, componentKey, productName, componentName);
	}

	/**
	 * Builds the composite step for a fresh installer install over the caller's child steps.
	 */
	@Nonnull
	public InstallInstallerStep createInstallInstallerStep(List<IStep> steps) {
		Preconditions.checkArgument(steps != null, "steps must not be null");
		return new InstallInstallerStep(steps);
	}

	/**
	 * Builds the composite step for reinstalling the installer over the caller's child steps.
	 */
	@Nonnull
	public ReinstallInstallerStep createReinstallInstallerStep(List<IStep> steps) {
		Preconditions.checkArgument(steps != null, "steps must not be null");
		return new ReinstallInstallerStep(steps);
	}

	/**
	 * Builds the step that registers the installer in the inventory from the distribution data.
	 */
	@Nonnull
	public RegisterInstallerStep createRegisterInstallerStep() {
		return new RegisterInstallerStep(centralInventory, distroDataService);
	}

	/**
	 * Builds the step that removes the installer's inventory registration.
	 */
	@Nonnull
	public UnregisterInstallerStep createUnregisterInstallerStep() {
		return new UnregisterInstallerStep(centralInventory);
	}

	/**
	 * Builds the step that copies the installer's files. A copy action is taken from its provider
	 * for this step.
	 */
	@Nonnull
	public CopyInstallerFilesStep createCopyInstallerFilesStep() {
		return new CopyInstallerFilesStep(centralInventory, inventoryOperations, distroDataService,
				copyFilesActionProvider.get());
	}

	/**
	 * Builds the step that creates the installer's shortcuts from the distribution data.
	 */
	@Nonnull
	public CreateInstallerShortcutsStep createCreateInstallerShortcutsStep() {
		return new CreateInstallerShortcutsStep(centralInventory, inventoryOperations, distroDataService,
				createShortcutsActionProvider.get());
	}

	/**
	 * Builds the step that deletes the installer's shortcuts; it needs only the inventory and a
	 * delete-shortcuts action.
	 */
	@Nonnull
	public DeleteInstallerShortcutsStep createDeleteInstallerShortcutsStep() {
		return new DeleteInstallerShortcutsStep(centralInventory, deleteShortcutsActionProvider.get());
	}

	/**
	 * Builds the step that registers the installer's URI schemes.
	 */
	@Nonnull
	public RegisterInstallerUriSchemesStep createRegisterInstallerUriSchemesStep() {
		return new RegisterInstallerUriSchemesStep(centralInventory, inventoryOperations, distroDataService,
				registerUriSchemesActionProvider.get());
	}

	/**
	 * Builds the step that unregisters the installer's URI schemes.
	 */
	@Nonnull
	public UnregisterInstallerUriSchemesStep createUnregisterInstallerUriSchemesStep() {
		return new UnregisterInstallerUriSchemesStep(centralInventory, unregisterUriSchemesActionProvider.get());
	}

	/**
	 * Builds the step that registers the installer's macOS applications from the distribution.
	 */
	@Nonnull
	public RegisterInstallerMacosApplicationsStep createRegisterInstallerMacosApplicationsStep() {
		return new RegisterInstallerMacosApplicationsStep(centralInventory, inventoryOperations, distroDataService,
				registerMacosAppsActionProvider.get());
	}

	/**
	 * Builds the step that unregisters the installer's macOS applications.
	 */
	@Nonnull
	public UnregisterInstallerMacosApplicationsStep createUnregisterInstallerMacosApplicationsStep() {
		return new UnregisterInstallerMacosApplicationsStep(centralInventory, inventoryOperations,
				unregisterMacosAppsActionProvider.get());
	}

	/**
	 * Builds the step that deletes the installer's files; note that the action comes before the
	 * inventory in this constructor.
	 */
	@Nonnull
	public DeleteInstallerFilesStep createDeleteInstallerFilesStep() {
		return new DeleteInstallerFilesStep(deleteFilesActionProvider.get(), centralInventory);
	}

	/**
	 * Builds the step that registers a newly installed product, naming it from the distribution.
	 */
	@Nonnull
	public RegisterProductStep createRegisterProductStep(ProductInstallationParams productParams) {
		Preconditions.checkArgument(productParams != null, "productParams must not be null");

		String productName = getDistroProductName(productParams.getKey());
		return new RegisterProductStep(centralInventory, distroDataService, productParams, productName);
	}

	/**
	 * Builds the step that copies a product's own files. weight and mbWeight give its share of the
	 * progress, and the tracker and suspension routine are checked for null.
	 */
	@Nonnull
	public CopyProductFilesStep createCopyProductFilesStep(ProductInstallationParams productParams, double weight,
			BigDecimal mbWeight, ProgressTracker progressTracker,
			InstallationSuspensionRoutine installationSuspensionRoutine) {
		Preconditions.checkArgument(productParams != null, "productParams must not be null");
		Preconditions.checkArgument(progressTracker != null, "progressTracker must not be null");
		Preconditions.checkArgument(installationSuspensionRoutine != null,
				"installationSuspensionRoutine must not be null");

		String productName = getDistroProductName(productParams.getKey());
		// TODO Полный список зависимостей шага, проверить создание
		return new CopyProductFilesStep(centralInventory, inventoryOperations, distroDataService,
				copyFilesActionProvider.get(), productParams, weight, mbWeight, progressTracker,
				installationSuspensionRoutine, productName);
	}

	/**
	 * Builds the step that creates a product's shortcuts for an installation.
	 */
	@Nonnull
	public CreateProductShortcutsStep createCreateProductShortcutsStep(ProductInstallationParams productParams) {
		Preconditions.checkArgument(productParams != null, "productParams must not be null");

		String productName = getDistroProductName(productParams.getKey());
		return new CreateProductShortcutsStep(centralInventory, inventoryOperations, distroDataService,
				createShortcutsActionProvider.get(), productParams, productName);
	}

	/**
	 * Builds the step that creates one component's shortcuts. Both keys are checked, with the
	 * component key first, and both names are resolved from the distribution.
	 */
	@Nonnull
	public CreateComponentShortcutsStep createCreateComponentShortcutsStep(ProductKey productKey,
			ComponentKey componentKey) {
		Preconditions.checkArgument(componentKey != null, "componentKey must not be null");
		Preconditions.checkArgument(productKey != null, "productKey must not be null");

		String productName = getDistroProductName(productKey);
		String componentName = getDistroComponentName(productKey, componentKey);
		return new CreateComponentShortcutsStep(centralInventory, inventoryOperations, distroDataService,
				createShortcutsActionProvider.get(), productKey, componentKey, productName, componentName);
	}

	/**
	 * Builds the step that registers a product's URI schemes during installation.
	 */
	@Nonnull
	public RegisterProductUriSchemesStep createRegisterProductUriSchemesStep(ProductInstallationParams productParams) {
		Preconditions.checkArgument(productParams != null, "productParams must not be null");

		String productName = getDistroProductName(productParams.getKey());
		return new RegisterProductUriSchemesStep(centralInventory, inventoryOperations, distroDataService,
				registerUriSchemesActionProvider.get(), productParams, productName);
	}

	/**
	 * Builds the step that registers one component's URI schemes, naming the product and the
	 * component from the distribution.
	 */
	@Nonnull
	public RegisterComponentUriSchemesStep createRegisterComponentUriSchemesStep(ProductKey productKey,
			ComponentKey componentKey) {
		Preconditions.checkArgument(componentKey != null, "componentKey must not be null");
		Preconditions.checkArgument(productKey != null, "productKey must not be null");

		String productName = getDistroProductName(productKey);
		String componentName = getDistroComponentName(productKey, componentKey);
		return new RegisterComponentUriSchemesStep(centralInventory, inventoryOperations, distroDataService,
				registerUriSchemesActionProvider.get(), productKey, componentKey, productName, componentName);
	}

	/**
	 * Builds the step that registers a product's macOS applications during installation.
	 */
	@Nonnull
	public RegisterProductMacosApplicationsStep createRegisterProductMacosApplicationsStep(
			ProductInstallationParams productParams) {
		Preconditions.checkArgument(productParams != null, "productParams must not be null");

		String productName = getDistroProductName(productParams.getKey());
		return new RegisterProductMacosApplicationsStep(centralInventory, inventoryOperations, distroDataService,
				registerMacosAppsActionProvider.get(), productParams, productName);
	}

	/**
	 * Component-level macOS-application registration, with names taken from the distribution.
	 */
	@Nonnull
	public RegisterComponentMacosApplicationsStep createRegisterComponentMacosApplicationsStep(ProductKey productKey,
			ComponentKey componentKey) {
		Preconditions.checkArgument(componentKey != null, "componentKey must not be null");
		Preconditions.checkArgument(productKey != null, "productKey must not be null");

		String productName = getDistroProductName(productKey);
		String componentName = getDistroComponentName(productKey, componentKey);
		return new RegisterComponentMacosApplicationsStep(centralInventory, inventoryOperations, distroDataService,
				registerMacosAppsActionProvider.get(), productKey, componentKey, productName, componentName);
	}

	/**
	 * Builds the step that exports a component's directory to PATH. It receives both an append
	 * action and a delete-from-path action alongside the distribution data and the names.
	 */
	@Nonnull
	public ExportComponentPathStep createExportComponentPathStep(ProductKey productKey, ComponentKey componentKey) {
		Preconditions.checkArgument(componentKey != null, "componentKey must not be null");

		String productName = getDistroProductName(productKey);
		String componentName = getDistroComponentName(productKey, componentKey);
		return new ExportComponentPathStep(centralInventory, appendToPathEnvActionProvider.get(),
				deleteFromPathEnvActionProvider.get(), distroDataService, productKey, componentKey, productName,
				componentName);
	}

	/**
	 * Builds the installer's PATH export step from the installer component key alone; no inventory
	 * or names are involved.
	 */
	@Nonnull
	public ExportInstallerPathStep createExportInstallerPathStep(ComponentKey installerKey) {
		Preconditions.checkArgument(installerKey != null, "installerKey must not be null");
		return new ExportInstallerPathStep(
				appendToPathEnvActionProvider.get(), deleteFromPathEnvActionProvider.get(), installerKey);
	}

	// TODO Логику вынести в метод объекта или вовсе в action
	@Nonnull
	public ManageProductUserStep createManageProductUserStep(ProductInstallationParams installParams) {
		// Reads the user settings and key first; the null check on userParameters follows.
		IUserParameters userParameters = installParams.getUserParameters();
		// The product identifier handed to every user step is the string form of the product key.
		String productId = installParams.getKey().toString();

		Preconditions.checkArgument(userParameters != null, "userParameters must not be null");

		String productName = getDistroProductName(installParams.getKey());
		// The parameter type is tested before the OS. On macOS, a LinuxUserParameters instance
		// therefore fails this checkState with IllegalStateException instead of reaching the macOS
		// branch.
		if (userParameters instanceof LinuxUserParameters) {
			Preconditions.checkState(OsType.LINUX.equals(environment.getOsType()),
					"LinuxUserParameters can be used on Linux environment only.");

			return new ManageLinuxProductUserStep(productId, (LinuxUserParameters) userParameters,
					linuxUserServiceProvider.get(), productName);
		}

		// Windows parameters are accepted only when the environment reports Windows; otherwise
		// checkState throws IllegalStateException.
		if (userParameters instanceof WindowsUserParameters) {
			Preconditions.checkState(OsType.WINDOWS.equals(environment.getOsType()),
					"WindowsUserParameters can be used on Windows environment only.");

			return new ManageWindowsProductUserStep(productId, (WindowsUserParameters) userParameters,
					windowsUserServiceProvider.get(), productName);
		}

		// Only parameters that are neither Linux nor Windows types reach this point, and on macOS
		// all of them are accepted as they are.
		if (OsType.MAC_OS.equals(environment.getOsType())) {
			return new ManageMacOsProductUserStep(productId, userParameters, productName);
		}

		// Reached for a parameter type other than the Linux and Windows ones on an OS other than
		// macOS, for example on Linux or Windows.
		throw new IllegalArgumentException("Unsupported IUserParameters type " + userParameters.getClass());
	}

	/**
	 * Names a product from the distribution data, adding the version from its key.
	 */
	@Nonnull
	private String getDistroProductName(ProductKey key) {
		return getNameWithVersion(distroDataService.getProduct(key).getDisplayName(), key.getVersion());
	}

	/**
	 * Names a product from the installed entry on the target host. An empty lookup result becomes
	 * an IllegalArgumentException that includes the key.
	 */
	@Nonnull
	private String getInstalledProductName(ProductKey key) {
		// The supplier builds the exception only if the Optional is empty.
		Supplier<IllegalArgumentException> ex =
				() -> new IllegalArgumentException("Product is not installed, " + key);
		String displayName = targetHostService.getInstalledProduct(key).orElseThrow(ex).getDisplayName();
		return getNameWithVersion(displayName, key.getVersion());
	}

	/**
	 * Names a component from its installed entry under the given product, using the component
	 * key's version, not the product's.
	 */
	@Nonnull
	private String getInstalledComponentName(ProductKey productKey, ComponentKey componentKey) {
		Supplier<IllegalArgumentException> componentEx =
				() -> new IllegalArgumentException("Component is not installed, " + componentKey);
		String displayName = targetHostService
				.getInstalledComponent(productKey, componentKey)
				.orElseThrow(componentEx).getDisplayName();
		return getNameWithVersion(displayName, componentKey.getVersion());
	}

	/**
	 * Names a component from the distribution entry of its product, with the component key's
	 * version.
	 */
	@Nonnull
	private String getDistroComponentName(ProductKey productKey, ComponentKey componentKey) {
		String displayName = distroDataService.getProduct(productKey).getComponent(componentKey).getDisplayName();
		return getNameWithVersion(displayName, componentKey.getVersion());
	}

	/**
	 * Appends the version's string form in parentheses; for example, a display name "Server" and a
	 * version that prints as 1.2.3 give "Server (1.2.3)".
	 */
	private String getNameWithVersion(String displayName, SemanticVersion version) {
		return displayName + " (" + version + ')';
	}

}
