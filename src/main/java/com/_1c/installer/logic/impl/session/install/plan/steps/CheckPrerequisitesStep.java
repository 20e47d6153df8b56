/*
 * Runs the pre-installation checks for an installation request and lets the installation start
 * only if every check passes. doApply runs five groups of checks in a fixed order: general
 * request, disk, architecture, installer-version and feature checks; distro signature status;
 * leftover files in target directories; hardware minimums; and OS user operations. The first group
 * that returns a failure object stops the chain, and that failure is thrown inside
 * InstallationPreconditionsFailedException. Reads of the shared CentralInventory happen inside
 * blocks synchronized on it. Nested classes carry each kind of failure's messages, and
 * ByteSizeDifferenceCalculator picks a readable unit for memory shortfall messages.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.bytesize.ByteSizeUnit;
import com._1c.chassis.gears.env.Architecture;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com._1c.chassis.gears.env.UnsupportedArchitectureException;
import com._1c.chassis.gears.frequency.Frequency;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.chassis.os.hw.HardwareProfileException;
import com._1c.chassis.os.hw.IHardwareProfile;
import com._1c.chassis.os.user.FieldValidationReport;
import com._1c.chassis.os.user.IUserDataValidator;
import com._1c.chassis.os.user.OperationValidationReport;
import com._1c.chassis.os.user.linux.CreateUserParams;
import com._1c.chassis.os.user.linux.ILinuxUserOperationsValidator;
import com._1c.chassis.os.user.linux.ILinuxUserService;
import com._1c.chassis.os.user.windows.IWindowsUserOperationsValidator;
import com._1c.chassis.os.user.windows.IWindowsUserService;
import com._1c.chassis.os.user.windows.LsaAccountRight;
import com._1c.chassis.os.user.windows.UserGroup;
import com._1c.chassis.os.user.windows.UserInfo1;
import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.info.IInstallerInfoService;
import com._1c.installer.logic.impl.session.core.InstallerComponentVersionsAnalyzer;
import com._1c.installer.logic.impl.session.distro.DistroSignatureStatusValidator;
import com._1c.installer.logic.impl.session.gate.host.TargetDiskService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.InventoryState;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.distro.SimpleSignatureValidationListener;
import com._1c.installer.logic.session.host.DiskConsumptionRequest;
import com._1c.installer.logic.session.host.ProductInstallationDiskParams;
import com._1c.installer.logic.session.install.IHardwareValidationFailure;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.IPreconditionFailure;
import com._1c.installer.logic.session.install.IProductsHomeNotEmptyFailure;
import com._1c.installer.logic.session.install.ISignatureValidationFailure;
import com._1c.installer.logic.session.install.IUserActionsValidationFailure;
import com._1c.installer.logic.session.install.IUserParameters;
import com._1c.installer.logic.session.install.InstallationActionRequest;
import com._1c.installer.logic.session.install.LinuxUserParameters;
import com._1c.installer.logic.session.install.ProductInstallationParams;
import com._1c.installer.logic.session.install.ProductModificationParams;
import com._1c.installer.logic.session.install.ProductUninstallationParams;
import com._1c.installer.logic.session.install.WindowsUserParameters;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.installer.model.distro.product.MinimalHardwareRequirements;
import com._1c.installer.model.installer.InstallerFeatures;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInventoryMeta;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.inventory.InstallerFeature;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Provider;

import static com._1c.installer.logic.impl.session.install.plan.steps.IMessagesList.Messages;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

/**
 * Step for checking addition preconditions required before installation.
 */
class CheckPrerequisitesStep extends AbstractStep {

    private final IEnvironment environment;
    private final TargetDiskService targetDiskService;
    private final CentralInventory centralInventory;
    private final InventoryState inventoryState;
    private final IDistroDataService distroDataService;
    private final InstallerComponentVersionsAnalyzer installerAnalyzer;
    private final InstallationActionRequest request;
    private final DistroSignatureStatusValidator distroSignatureStatusValidator;
    /**
     * The user-service and hardware-profile providers are resolved with get() only inside the
     * check that needs them, so a service is obtained only when the request and OS call for it.
     */
    private final Provider<IWindowsUserService> windowsUserServiceProvider;
    private final Provider<ILinuxUserService> linuxUserServiceProvider;
    private final Provider<IHardwareProfile> hardwareProfileProvider;
    /**
     * Its language selects the localized product and component names in messages and the inventory
     * metadata read by validateFeatures.
     */
    private final Locale locale;
    private final IInstallerInfoService installerInfoService;

    CheckPrerequisitesStep(
            IEnvironment environment,
            TargetDiskService targetDiskService,
            CentralInventory centralInventory,
            InventoryState inventoryState,
            IDistroDataService distroDataService,
            InstallerComponentVersionsAnalyzer installerAnalyzer,
            InstallationActionRequest request,
            DistroSignatureStatusValidator distroSignatureStatusValidator,
            Provider<IWindowsUserService> windowsUserServiceProvider,
            Provider<ILinuxUserService> linuxUserServiceProvider,
            Provider<IHardwareProfile> hardwareProfileProvider,
            Locale locale,
            IInstallerInfoService installerInfoService
    ) {
        super(Messages.checkPrerequisitesStepDescription(), true);
        this.environment = environment;
        this.targetDiskService = targetDiskService;
        this.centralInventory = centralInventory;
        this.inventoryState = inventoryState;
        this.distroDataService = distroDataService;
        this.installerAnalyzer = installerAnalyzer;
        this.request = request;
        this.distroSignatureStatusValidator = distroSignatureStatusValidator;
        this.windowsUserServiceProvider = windowsUserServiceProvider;
        this.linuxUserServiceProvider = linuxUserServiceProvider;
        this.hardwareProfileProvider = hardwareProfileProvider;
        this.locale = locale;
        this.installerInfoService = installerInfoService;
    }

    @Override
    public boolean isImportantForUser() {
        return false;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(Messages.preconditionsCheckApplyDescription());
    }

    /**
     * The base class's interrupted flag separates an interrupted run from a successful one,
     * because an interrupted check can return without throwing.
     */
    @Override
    protected void describeApplyResult() {
        if (isInterrupted()) {
            setApplyStatusDescription(Messages.preconditionsCheckInterrupted());
        } else {
            setApplyStatusDescription(Messages.preconditionsCheckApplySuccess());
        }
    }

    /**
     * Both the step's own interruption exception and a plain InterruptedException map to the
     * interrupted message. A precondition failure maps to the "failed" text, and any other
     * throwable maps to the generic apply-failure text.
     */
    @Override
    protected void describeApplyFailure(Throwable e) {
        if (e instanceof InstallationPreconditionsInterruptedException) {
            setApplyStatusDescription(Messages.preconditionsCheckInterrupted());
        } else if (e instanceof InstallationPreconditionsFailedException) {
            setApplyStatusDescription(Messages.preconditionsCheckFailed());
        } else if (e instanceof InterruptedException) {
            setApplyStatusDescription(Messages.preconditionsCheckInterrupted());
        } else {
            setApplyStatusDescription(Messages.preconditionsCheckApplyFailure());
        }
    }

    /**
     * Every rollback phase, including its result and failure, reports the same apply-failure
     * message.
     */
    @Override
    protected void describeRollback() {
        setRollbackStatusDescription(Messages.preconditionsCheckApplyFailure());
    }

    @Override
    protected void describeRollbackResult() {
        setRollbackStatusDescription(Messages.preconditionsCheckApplyFailure());
    }

    @Override
    protected void describeRollbackFailure(Throwable e) {
        setRollbackStatusDescription(Messages.preconditionsCheckApplyFailure());
    }

    /**
     * The groups run one after another, and each runs only while no failure has been found, so at
     * most one failure object is ever thrown. The general group comes first because it reports
     * requested products and components missing from the distro. The later groups look products up
     * directly with getProduct.
     */
    @Override
    protected void doApply(IInstallationListener listener) {
        IPreconditionFailure failure = validateGeneralPrerequisites();
        if (failure == null) {
            failure = validateSignaturesStatus(request);
        }
        if (failure == null) {
            failure = validateProductsHomeDirectories();
        }

        if (failure == null) {
            failure = validateHardware();
        }

        if (failure == null) {
            failure = validateUsers();
        }

        // Listeners hear that installation started only after all five groups returned null.
        // Otherwise the first failure is carried out in the exception, and describeApplyFailure
        // turns it into the "failed" status.
        if (failure == null) {
            listener.onInstallationStarted();
        } else {
            throw new InstallationPreconditionsFailedException(failure);
        }
    }

    @Nullable
    private IPreconditionFailure validateSignaturesStatus(InstallationActionRequest request) {
        CheckSignatureValidationListener statusListener = new CheckSignatureValidationListener();
        Set<ProductModificationParams> productsToModify =
                request.getProductsToModify()
                        .stream()
                        .filter(ProductModificationParams::hasComponentsToInstall)
                        .collect(Collectors.toSet());

        // some components will be added
        distroSignatureStatusValidator.validate(request.getProductsToInstall(), productsToModify, statusListener);
        if (!statusListener.isOk()) {
            if (request.isIgnoreSignatureWarnings()) {
                // we ignore the signatures status absence.
                return null;
            }
            return new SignatureValidationFailure();
        }

        return null;
    }

    @Nullable
    private IPreconditionFailure validateGeneralPrerequisites() {
        List<String> errors = validateInstallationRequest();
        List<Supplier<Optional<String>>> validators = ImmutableList.of(
                this::validateProductsHome,
                this::validateFreeDiskSpace,
                this::validateTargetHostArchitecture,
                this::validateInstallerVersion,
                this::validateFeatures
        );
        // The stream is lazy and sequential, so the interrupt filter is checked before each
        // supplier runs. Once the thread is interrupted, the remaining suppliers are skipped.
        validators.stream()
                .filter(ignored -> !Thread.currentThread().isInterrupted())
                .map(v -> v.get().orElse(null))
                .filter(Objects::nonNull)
                .forEach(errors::add);

        // Disk-space and feature checks swallow InterruptedException by restoring the flag and
        // returning empty. This check is what turns such a silent interruption into an
        // interrupted-exception outcome instead of a misleading pass.
        if (Thread.currentThread().isInterrupted()) {
            throw new InstallationPreconditionsInterruptedException(Messages.preconditionsCheckInterrupted());
        }

        // A null return means every general check passed.
        return errors.isEmpty()
                ? null
                : new GeneralPreconditionsFailure(errors);
    }

    /**
     * Returns a mutable list, because validateGeneralPrerequisites appends supplier errors to it.
     * If the distro is missing and products must be installed, it returns a single
     * distro-not-found error at once and skips the uninstall checks. If only removals are
     * requested, a missing distro is not an error and the removal checks still run.
     */
    private List<String> validateInstallationRequest() {
        List<String> errors = new ArrayList<>();
        if (!distroDataService.isDistroExists()) {
            if (request.hasProductsToInstall()) {
                // This is fatal error for installation itself.
                // if someone wants to only uninstall some products then we can do it any way.
                errors.add(Messages.distroNotFound());
                return errors;
            }
        } else {
            // Each requested product absent from the distro yields one error. Its components are
            // skipped below, so getProduct is called only for products the distro contains.
            Set<ProductKey> fromRequest = request.getProductsWithComponentsToBeInstalled();
            Set<ProductKey> absentProducts = distroDataService.findAbsentProducts(fromRequest);
            absentProducts.forEach(key ->
                    errors.add(Messages.cannotFindProduct(key))
            );
            request.getProductsToInstall()
                    .stream()
                    .filter(productParams -> !absentProducts.contains(productParams.getKey()))
                    .forEach(productParams ->
                        validateComponentsToInstall(errors, productParams.getKey(), productParams.getSelectedComponents()));
            // Modifications that only remove components are left out here, because they need
            // nothing from the distro.
            request.getProductsToModify()
                    .stream()
                    .filter(productParams -> !absentProducts.contains(productParams.getKey()))
                    .filter(ProductModificationParams::hasComponentsToInstall)
                    .forEach(productParams ->
                            validateComponentsToInstall(errors, productParams.getKey(), productParams.getComponentsToInstall()));
        }

        // validate uninstall components
        errors.addAll(request.getProductsToUninstall()
                .stream()
                .map(this::validateProductUninstallationParams)
                .flatMap(Collection::stream)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList()));

        // validate modify for uninstall
        errors.addAll(request.getProductsToModify()
                .stream()
                .map(this::validateProductModificationParams)
                .flatMap(Collection::stream)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList()));

        return errors;
    }

    private void validateComponentsToInstall(List<String> errors, ProductKey productKey, Set<ComponentKey> selectedComponents) {
        DistroProductInfo product = distroDataService.getProduct(productKey);
        // Adds one message per selected component that the distro product lacks. For example,
        // selecting three components of which one is missing adds exactly one error.
        Set<ComponentKey> absentComponents = product.findAbsentComponents(selectedComponents);
        absentComponents.forEach(key ->
                errors.add(Messages.cannotFindComponent(key, productKey))
        );
    }

    private List<Optional<String>> validateProductUninstallationParams(ProductUninstallationParams uninstallParams) {
        // The inventory is read while holding its monitor, like the other readers in this step. A
        // missing current version or an uninstalled product is an IllegalStateException, not a
        // user-facing error.
        synchronized (centralInventory) {
            IInventoryVersion version = centralInventory.getCurrentVersion();
            checkState(version != null, "There is no current inventory version");
            IProduct product = version.getMetadataUninterruptibly().productsStream()
                    .filter(p -> p.getKey().equals(uninstallParams.getKey()))
                    .findAny()
                    .orElseThrow(() -> new IllegalStateException("Not found product, key: " + uninstallParams.getKey()));

            // cannot uninstall required components (as well as its' dependencies)
            if (isAllInstalledComponentsSelected(product.getComponents(), uninstallParams.getSelectedComponents())) {
                // Removing every installed component removes the whole product, so the
                // required-component and dependency rules do not apply and no errors are reported.
                return Collections.emptyList();
            } else {
                return uninstallParams.getSelectedComponents()
                        .stream()
                        .map(componentKey -> validateUninstallComponent(componentKey, product, uninstallParams.getSelectedComponents()))
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
            }
        }
    }

    /**
     * Unlike uninstallation, a modification has no whole-product shortcut. Each component to
     * remove is checked against the required flag and against components that depend on it and are
     * kept.
     */
    private List<Optional<String>> validateProductModificationParams(ProductModificationParams modificationParams) {
        synchronized (centralInventory) {
            IInventoryVersion version = centralInventory.getCurrentVersion();
            checkState(version != null, "There is no current inventory version");
            IProduct product = version.getMetadataUninterruptibly().productsStream()
                    .filter(p -> p.getKey().equals(modificationParams.getKey()))
                    .findAny()
                    .orElseThrow(() -> new IllegalStateException("Not found product, key: " + modificationParams.getKey()));

            // cannot uninstall required components (as well as its' dependencies)
            return modificationParams.getComponentsToUninstall()
                    .stream()
                    .map(componentKey -> validateUninstallComponent(componentKey, product, modificationParams.getComponentsToUninstall()))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Can yield up to two messages for one component: one if it is required, and one listing the
     * names of product components that depend on it and are not in the same removal set. For
     * example, removing A while B depends on A gives an error naming B, but removing A and B
     * together gives none for that reason.
     */
    private List<Optional<String>> validateUninstallComponent(ComponentKey componentKey, IProduct p, Set<ComponentKey> uninstallComps) {
        Optional<IComponent> compOpt = p.getComponents().stream()
                .filter(comp -> comp.getKey().equals(componentKey))
                .findFirst();
        checkState(compOpt.isPresent(), "Not found component, key: %s", componentKey);

        List<Optional<String>> errors = new ArrayList<>();
        IComponent component = compOpt.get();

        if (component.isRequired()) {
            errors.add(Optional.of(
                    Messages.cannotUninstallRequiredComponent(component.getName(locale.getLanguage()), p.getName(locale.getLanguage()))
            ));
        }

        // Each dependant is looked up again through findComponent only to get its localized name.
        // A component key that cannot be found there is an IllegalStateException.
        List<String> dependant = p.getComponents().stream()
                .filter(c -> c.dependsOn(componentKey))
                .filter(c -> !uninstallComps.contains(c.getKey()))
                .map(
                        c -> p.findComponent(c.getKey()).orElseThrow(() ->
                                new IllegalStateException("Not found component, key: " + c.getKey()))
                )
                .map(iComponent -> iComponent.getName(locale.getLanguage()))
                .collect(Collectors.toList());
        if (!dependant.isEmpty()) {
            String message = Messages.cannotUninstallDependantComponent(
                    component.getName(locale.getLanguage()),
                    p.getName(locale.getLanguage())
            );
            // Appends the dependants as an indented list after a blank line. For dependants B and
            // C the message ends with "\n\n  - B\n  - C".
            message += "\n\n  - ";
            message += Joiner.on("\n  - ").join(dependant);
            errors.add(Optional.of(message));
        }
        return errors;
    }

    private boolean isAllInstalledComponentsSelected(Collection<IComponent> allProductComponents, Set<ComponentKey> selectedComponents) {

        for (IComponent component : allProductComponents) {
            // Non-singleton components must appear in the selection with their exact key. A
            // singleton component is satisfied by any selected key with the same id, whatever the
            // key's other parts. An empty component collection gives true.
            if (!component.getInclusionType().equals(InclusionType.SINGLETON)) {
                if (!selectedComponents.contains(component.getKey())) {
                    return false;
                }
            } else {
                Optional<ComponentKey> componentKeyOpt = selectedComponents.stream()
                        .filter(componentKey -> component.getKey().getId().equals(componentKey.getId()))
                        .findAny();

                if (!componentKeyOpt.isPresent()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The target products home is resolved from the request by the inventory state, and the disk
     * service reports any problem with it as a message.
     */
    private Optional<String> validateProductsHome() {
        return targetDiskService.validateProductsHome(inventoryState.determineProductsHome(request));
    }

    private Optional<String> validateFreeDiskSpace() {
        try {
            // Builds a consumption request from all pending installs and asks the disk service
            // whether the target has room.
            if (!targetDiskService.calculateDiskConsumption(createDiskRequest()).isEnoughSpace()) {
                return Optional.of(Messages.notEnoughDiskSpace());
            }
            return Optional.empty();
        } catch (InterruptedException ex) {
            // If this is interruption then validation fails because we cannot perform operation completely.
            // But we shouldn't notify user about this.
            Thread.currentThread().interrupt();
            // Returns no error here. The restored interrupt flag is what makes
            // validateGeneralPrerequisites report an interruption instead.
            return Optional.empty();
        }
    }

    /**
     * Only additions are counted, both new products and components added by modifications. Space
     * that uninstallation would free is not subtracted.
     */
    private DiskConsumptionRequest createDiskRequest() {
        DiskConsumptionRequest.Builder builder = DiskConsumptionRequest.builder();
        for (final ProductInstallationParams p : request.getProductsToInstall()) {
            builder.requestInstall(ProductInstallationDiskParams.builder()
                    .setKey(p.getKey())
                    .setSelectedComponents(p.getSelectedComponents())
                    .build());
        }
        for (final ProductModificationParams p : request.getProductsToModify()) {
            builder.requestInstall(ProductInstallationDiskParams.builder()
                    .setKey(p.getKey())
                    .setSelectedComponents(p.getComponentsToInstall())
                    .build());
        }
        // Uses the same products-home resolution as validateProductsHome, so both checks look at
        // the same target.
        builder.setProductsHome(inventoryState.determineProductsHome(request));
        return builder.build();
    }

    /**
     * Passes when nothing is to be uninstalled or when the current installer supports every
     * inventory feature. Otherwise it returns a header line followed by one localized name per
     * product to uninstall. If the inventory has no current version, it passes as well.
     */
    private Optional<String> validateFeatures() {
        boolean canBeUninstalled = canProductsBeUninstalled();
        if (canBeUninstalled) {
            return Optional.empty();
        }
        StringBuilder builder = new StringBuilder();
        builder.append(Messages.unavailableInventoryProductsList()).append("\n");

        IInventoryMeta meta;
        synchronized (centralInventory) {
            IInventoryVersion inventoryVersion = centralInventory.getCurrentVersion();
            if (inventoryVersion == null) {
                return Optional.empty();
            }

            try {
                // Metadata is loaded in the message language, and only the metadata reference
                // leaves the synchronized block.
                meta = inventoryVersion.getMetadata(locale.getLanguage());
            } catch (InterruptedException e) {
                // If this is interruption then validation fails because we cannot perform operation completely.
                // But we shouldn't notify user about this.
                Thread.currentThread().interrupt();
                return Optional.empty();
            }
        }

        // Products from all inventory distros go into one map keyed by product key.
        // Collectors.toMap throws IllegalStateException if the same key appears twice.
        Map<ProductKey, IProduct> installedProductsMap = meta.getDistros().stream()
                .flatMap(distro -> distro.getProducts().stream())
                .collect(Collectors.toMap(IProduct::getKey, product -> product));

        // Lists the products the user asked to remove, one per line, under the header appended
        // earlier.
        String unavailableInventoryProductsError = this.request.getProductsToUninstall().stream()
                .map(params -> installedProductsMap.get(params.getKey()))
                .map(iProduct -> iProduct.getName(locale.getLanguage()))
                .collect(Collectors.joining("\n"));

        builder.append(unavailableInventoryProductsError);

        return Optional.of(builder.toString());
    }

    private Optional<String> validateInstallerVersion() {
        Map<DistroProductInfo, SemanticVersion> unavailableDistroProducts =
                getUnavailableDistroProducts();
        if (unavailableDistroProducts.isEmpty()) {
            return Optional.empty();
        }

        // The message starts with the running installer's version and then lists each product with
        // the installer version it requires. HashMap iteration leaves the order of these lines
        // unspecified.
        SemanticVersion currentInstallerVersion = installerInfoService.getVersion();

        StringBuilder builder = new StringBuilder();
        builder.append(Messages.currentInstallerVersion(currentInstallerVersion)).append("\n");
        builder.append(Messages.unavailableDistroProductsList()).append("\n");

        String unavailableDistroProductsError = unavailableDistroProducts.entrySet().stream()
                .map(
                        entry -> Messages.incorrectDistroInstallerVersion(
                                        entry.getKey().getDisplayName(), entry.getValue()
                        )
                )
                .collect(Collectors.joining("\n"));

        builder.append(unavailableDistroProductsError);

        return Optional.of(builder.toString());
    }

    private boolean canProductsBeUninstalled() {
        if (this.request.getProductsToUninstall().isEmpty()) {
            return true;
        }
        // Takes the names of all features from the InstallerFeature list and removes those the
        // current installer version provides. Any leftover name blocks uninstallation. For
        // example, inventory features {a, b} and installer features {a} leave {b}, so the result
        // is false.
        Set<String> inventoryFeatures = InstallerFeature.getSupportedFeatures().stream()
                .map(InstallerFeature::getName)
                .collect(Collectors.toSet());

        SemanticVersion currentInstallerVersion = installerInfoService.getVersion();

        Set<String> installerFeatures = InstallerFeatures.getFeatures(currentInstallerVersion);

        Set<String> diff = Sets.difference(inventoryFeatures, installerFeatures);

        return diff.isEmpty();
    }

    private Map<DistroProductInfo, SemanticVersion> getUnavailableDistroProducts() {
        Set<ProductInstallationParams> installParams = this.request.getProductsToInstall();
        if (installParams.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<DistroProductInfo, SemanticVersion> unavailableDistroProducts = new HashMap<>();
        SemanticVersion currentInstallerVersion = installerInfoService.getVersion();

        for (ProductInstallationParams params : installParams) {
            // findProduct skips keys the distro lacks, because validateInstallationRequest reports
            // those. Only new installations are checked, not modifications.
            distroDataService.findProduct(params.getKey())
                    .ifPresent(productInfo -> {
                        if (!productInfo.canBeInstalled(currentInstallerVersion)) {
                            unavailableDistroProducts.put(productInfo, productInfo.getInstallerVersion());
                        }
                    });
        }
        return unavailableDistroProducts;
    }

    private Optional<String> validateTargetHostArchitecture() {
        try {
            // Only a 32-bit x86 host restricts anything. Any other architecture the environment
            // reports passes at once.
            if (environment.getOsArchitecture() != Architecture.X86) {
                return Optional.empty(); // all installations are available on 64-bit hosts.
            }
            for (ProductInstallationParams productParams : this.request.getProductsToInstall()) {
                // Returns on the first 64-bit product found, so at most one such product is named
                // even if several are requested.
                if (productParams.getArchitecture().toGears() == Architecture.X86_64) { // check if it is 64-bit product
                    DistroProductInfo product = distroDataService.getProduct(productParams.getKey());
                    return Optional.of(Messages.cannotInstall64ProductOn32Host(product.getDisplayName()));
                }
            }
            return Optional.empty();
        } catch (UnsupportedArchitectureException ex) {
            // An UnsupportedArchitectureException thrown while resolving either architecture
            // becomes the error text, and a null message becomes a pass.
            return Optional.ofNullable(ex.getMessage());
        }
    }

    @Nullable
    private IPreconditionFailure validateProductsHomeDirectories() {
        Set<ProductKey> productsToInstall = new HashSet<>();
        Set<ComponentKey> componentsToInstall = new HashSet<>();
        // Products count only if their distro entry has files, since only those get a product
        // directory. Components added by modifications are gathered only inside this branch, so
        // they are collected only when the request also installs new products.
        if (request.hasProductsToInstall()) {
            for (ProductInstallationParams productInstallationParams : request.getProductsToInstall()) {
                final ProductKey productKey = productInstallationParams.getKey();
                DistroProductInfo product = distroDataService.getProduct(productKey);

                if (product.hasFiles()) {
                    productsToInstall.add(productKey);
                }

                componentsToInstall.addAll(productInstallationParams.getSelectedComponents());
            }

            for (ProductModificationParams productModificationParams : request.getProductsToModify()) {
                componentsToInstall.addAll(productModificationParams.getComponentsToInstall());
            }
        }

        // Remove all products/components which are already installed.
        synchronized (centralInventory) {
            // Keys already in the inventory are dropped, because the directories of installed
            // products and components are expected to hold files.
            final IInventoryVersion currentVersion = centralInventory.getCurrentVersion();
            if (currentVersion != null) {
                try {
                    currentVersion.getMetadata().productsStream()
                            .map(IProduct::getKey)
                            .forEach(productsToInstall::remove);
                    currentVersion.getMetadata().componentsStream()
                            .map(IComponent::getKey)
                            .forEach(componentsToInstall::remove);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before throwing, so callers further up can still
                    // see the interruption.
                    Thread.currentThread().interrupt();
                    throw new InstallationPreconditionsInterruptedException(Messages.preconditionsCheckInterrupted());
                }
            }
        }

        // A products home given in the request is honoured only when the inventory state allows
        // changing it. Otherwise the inventory's own home is used.
        Path productsHome = (inventoryState.canChangeProductsHome()
                ? request.getProductsHome().orElse(inventoryState.getProductsHome())
                : inventoryState.getProductsHome());

        Set<Path> pathsToCheck = Sets.newHashSetWithExpectedSize(productsToInstall.size() + componentsToInstall.size());
        productsToInstall.forEach(productKey -> pathsToCheck.add(InstalledFilesLayout.getProductDir(productsHome, productKey)));
        componentsToInstall.forEach(componentKey -> pathsToCheck.add(InstalledFilesLayout.getComponentDir(productsHome, componentKey)));
        // The installer's component directory is checked only for a fresh installer install, not a
        // reinstall.
        if (installerAnalyzer.haveToInstallInstaller() && !installerAnalyzer.haveToReinstallInstaller()) {
            // we need to check only in case when we have to install the installer
            // but do not have to reinstall the installer
            ComponentKey installerKey = distroDataService.getDistroInfo().getInstaller().getComponentKey();
            pathsToCheck.add(InstalledFilesLayout.getComponentDir(productsHome, installerKey));
        }

        // Directories the user already confirmed for deletion are removed by exact Path equality,
        // so they must match the paths built by InstalledFilesLayout.
        pathsToCheck.removeAll(request.getConfirmedDirectoriesToDelete());
        // Missing paths and empty directories are harmless and are dropped. Whatever remains holds
        // content that the installation could collide with. A failure listing a directory throws
        // UncheckedIOException out of the check.
        pathsToCheck.removeIf(p -> notExists(p) || isEmptyDirectory(p));
        if (pathsToCheck.isEmpty()) {
            return null;
        }

        return new ProductsHomeNotEmptyFailure(pathsToCheck);
    }

    @Nullable
    private IPreconditionFailure validateHardware() {
        // Hardware checks are skipped entirely on macOS.
        if (environment.getOsType() == OsType.MAC_OS) {
            return null;
        }

        // Every product receiving components is checked against its distro hardware minimums, and
        // the messages from all products go into one list.
        final List<String> errors = request.getProductsWithComponentsToBeInstalled().stream()
                .flatMap(key -> validateHardware(key).stream())
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (!errors.isEmpty()) {
            // The request's ignore-hardware-checks flag turns found problems into a pass, but the
            // checks still run, including any warning logged when the profile cannot be read.
            if (request.isIgnoreHardwareChecks()) {
                return null;
            }
            return new HardwareValidationFailure(errors);
        }

        return null;
    }

    @Nullable
    private IPreconditionFailure validateUsers() {
        final List<String> errors = new ArrayList<>();
        ProductKey productKey = null;
        // Only new installations carry user parameters here. Each product's OS user operation is
        // validated, and its single message, if any, is kept.
        for (ProductInstallationParams product : request.getProductsToInstall()) {
            final IUserParameters userParameters = product.getUserParameters();

            if (userParameters != null) {
                String result = validateOsUser(userParameters);
                if (!Strings.isNullOrEmpty(result)) {
                    errors.add(result);
                    productKey = product.getKey();
                }
            }
        }

        // The failure carries all collected messages but a single product key, which is the last
        // product that produced an error. For example, if products P1 and P2 both fail, both
        // messages are kept and the key is P2.
        return productKey == null
                ? null
                : new UserActionsValidationFailure(productKey, errors);
    }

    private List<String> validateHardware(ProductKey productKey) {
        final DistroProductInfo product = distroDataService.getProduct(productKey);
        final MinimalHardwareRequirements hardwareRequirements = product.getHardwareRequirements();
        final List<String> errors = new ArrayList<>();
        // Each of the three requirements is optional, and a null value skips that check. If the
        // hardware profile cannot answer, a "cannot be checked" message is added and a warning is
        // logged, instead of the exception propagating.
        final IHardwareProfile profile = hardwareProfileProvider.get();
        final String productName = product.getDisplayName();

        final ByteSize requiredMemorySize = hardwareRequirements.memorySize();
        if (requiredMemorySize != null) {
            try {
                final ByteSize physicalMemorySize = profile.getPhysicalMemorySize();
                if (physicalMemorySize.compareTo(requiredMemorySize) < 0) {
                    // The calculator prefers a larger unit in which the required and actual sizes
                    // read differently. The message then shows, for example, "2" against "1" of
                    // that unit rather than raw byte counts.
                    final ByteSizeDifferenceCalculator calc = ByteSizeDifferenceCalculator.of(requiredMemorySize, physicalMemorySize);
                    final String msg = Messages.memoryRequirementFail(
                            productName,
                            calc.getRequired().toString(),
                            calc.getActual().toString()
                    );
                    errors.add(msg);
                }
            } catch (HardwareProfileException e) {
                String msg = Messages.memoryRequirementCannotBeChecked(
                        productName,
                        requiredMemorySize.toHumanReadableString()
                );
                errors.add(msg);
                logger.warn(msg, e);
            }
        }

        final Frequency requiredFrequency = hardwareRequirements.frequency();
        if (requiredFrequency != null) {
            try {
                final Frequency maxProcessorClockFrequency = profile.getMaxProcessorClockFrequency();
                // The processor's maximum clock frequency is compared with the requirement, and
                // both appear in the message as human-readable text.
                if (maxProcessorClockFrequency.compareTo(requiredFrequency) < 0) {
                    errors.add(Messages.frequencyRequirementFail(
                            productName,
                            requiredFrequency.toHumanReadableString(),
                            maxProcessorClockFrequency.toHumanReadableString()
                    ));
                }
            } catch (HardwareProfileException e) {
                String msg = Messages.frequencyRequirementCannotBeChecked(
                        productName,
                        requiredFrequency.toHumanReadableString()
                );
                errors.add(msg);
                logger.warn(msg, e);
            }
        }

        final Integer requiredProcessors = hardwareRequirements.cores();
        if (requiredProcessors != null) {
            try {
                final int processors = profile.getNumberOfProcessors();
                // The required count is unboxed for the comparison. The null check above prevents
                // a NullPointerException.
                if (processors < requiredProcessors) {
                    errors.add(Messages.processorsRequirementFail(
                            productName,
                            requiredProcessors,
                            processors
                    ));
                }
            } catch (HardwareProfileException e) {
                String msg = Messages.processorsRequirementCannotBeChecked(
                        productName,
                        requiredProcessors
                );
                errors.add(msg);
                logger.warn(msg, e);
            }
        }

        return errors;
    }

    @Nullable
    private String validateOsUser(@Nullable IUserParameters userParams) {
        if (userParams == null) {
            return null;
        }

        // Parameters made for the other OS family are ignored with a null result. An OS type other
        // than Windows, Linux or macOS is an IllegalStateException.
        if (environment.getOsType() == OsType.WINDOWS) {
            if (userParams instanceof LinuxUserParameters) {
                return null;
            }
            return validateWindowsUser(userParams);
        } else if (environment.getOsType() == OsType.LINUX) {
            if (userParams instanceof WindowsUserParameters) {
                return null;
            }
            // On Linux, any parameters that are not Windows parameters are cast to the Linux type.
            return validateLinuxUser((LinuxUserParameters) userParams);
        } else if (environment.getOsType() == OsType.MAC_OS) {
            return null;
        }

        throw new IllegalStateException("Unsupported OS " + environment.getOsType());
    }

    @Nullable
    private String validateLinuxUser(LinuxUserParameters userParams) {
        final ILinuxUserService linuxUserService = linuxUserServiceProvider.get();
        final ILinuxUserOperationsValidator validator = linuxUserService.getOperationsValidator();

        // Checks the requested user action with the service's operations validator and returns the
        // description of the first invalid report. A null result means the action is acceptable,
        // and actions other than CREATE and UPDATE are not checked.
        if (userParams.getAction() == IUserParameters.UserAction.CREATE) {
            // Creation is checked as a system account with a home directory, in the requested
            // primary and additional groups.
            final CreateUserParams u = CreateUserParams.builder()
                    .setUsername(userParams.getName())
                    .setComment(userParams.getDescription())
                    .setPassword(userParams.getPassword())
                    .setSystem(true)
                    .setCreateHome(true)
                    .setPrimaryGroup(userParams.getPrimaryGroup())
                    .setAdditionalGroups(userParams.getAdditionalGroups())
                    .build();

            final OperationValidationReport r = validator.createUser(u);
            if (!r.isValid()) {
                return r.getDescription();
            }
        } else if (userParams.getAction() == IUserParameters.UserAction.UPDATE) {
            // The comment update is checked only when a description is given. The group names are
            // always checked: first the primary group, then each additional group in order.
            if (userParams.getDescription() != null) {
                final OperationValidationReport r = validator.updateUserComment(userParams.getName(), userParams.getDescription());
                if (!r.isValid()) {
                    return r.getDescription();
                }
            }

            final IUserDataValidator dataValidator = linuxUserService.getDataValidator();
            FieldValidationReport fr = dataValidator.validateGroupName(userParams.getPrimaryGroup());
            if (!fr.isValid()) {
                return fr.getDescription();
            }

            for (String groupName : userParams.getAdditionalGroups()) {
                fr = dataValidator.validateGroupName(groupName);
                if (!fr.isValid()) {
                    return fr.getDescription();
                }
            }
        }

        return null;
    }

    @Nullable
    private String validateWindowsUser(IUserParameters userParams) {
        final IWindowsUserService windowsUserService = windowsUserServiceProvider.get();
        final IWindowsUserOperationsValidator validator = windowsUserService.getOperationsValidator();

        // Creation checks only the name, comment and password. UPDATE runs four checks in a fixed
        // order: membership in USERS, membership in PERFOMANCE_LOG_USERS, the comment update, and
        // the service-logon right. The first invalid report stops the sequence.
        if (userParams.getAction() == IUserParameters.UserAction.CREATE) {
            final UserInfo1 u = UserInfo1.builder()
                    .setName(userParams.getName())
                    .setComment(userParams.getDescription())
                    .setPassword(userParams.getPassword())
                    .build();

            final OperationValidationReport r = validator.createUser(u);
            if (!r.isValid()) {
                return r.getDescription();
            }
        } else if (userParams.getAction() == IUserParameters.UserAction.UPDATE) {
            OperationValidationReport r = validator.addUserToGroup(userParams.getName(), UserGroup.USERS);
            if (!r.isValid()) {
                return r.getDescription();
            }

            r = validator.addUserToGroup(userParams.getName(), UserGroup.PERFOMANCE_LOG_USERS);
            if (!r.isValid()) {
                return r.getDescription();
            }

            // Unlike the Linux path, the comment update is checked even when the description is
            // null.
            r = validator.updateUserComment(userParams.getName(), userParams.getDescription());
            if (!r.isValid()) {
                return r.getDescription();
            }

            r = validator.addAccountRight(userParams.getName(), LsaAccountRight.SE_SERVICE_LOGON_NAME);
            if (!r.isValid()) {
                return r.getDescription();
            }
        }

        return null;
    }

    private boolean notExists(Path p) {
        // With NOFOLLOW_LINKS, a symbolic link counts as existing even if its target is gone, so
        // it stays in the set of reported paths.
        return !Files.exists(p, LinkOption.NOFOLLOW_LINKS);
    }

    private boolean isEmptyDirectory(Path p) {
        // A symbolic link or a regular file is never treated as an empty directory, so such paths
        // are kept and reported.
        if (!Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        // findAny needs only the first entry, so a large directory is not listed in full. The
        // stream is closed by try-with-resources to release the directory handle.
        try (Stream<Path> children = Files.list(p)) {
            return !children.findAny().isPresent();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static final class GeneralPreconditionsFailure implements IPreconditionFailure {
        private final List<String> errors;

        GeneralPreconditionsFailure(List<String> errors) {
            // The errors are copied into an immutable list, so later changes to the caller's list
            // do not reach the failure.
            this.errors = ImmutableList.copyOf(errors);
        }

        @Nonnull
        @Override
        public List<String> getErrors() {
            return errors;
        }

        @Override
        public String toString() {
            return "GereralPreconditionsFailure{"
                    + "errors=" + errors
                    + '}';
        }
    }

    private static final class ProductsHomeNotEmptyFailure implements IProductsHomeNotEmptyFailure {
        private final ImmutableSet<Path> existingPaths;
        private final ImmutableList<String> errors;

        private ProductsHomeNotEmptyFailure(Collection<Path> existingPaths) {
            // The paths are sorted before being stored. ImmutableSet keeps insertion order, so
            // getExistingPaths and the message both list paths in sorted order.
            List<Path> paths = new ArrayList<>(existingPaths);
            Collections.sort(paths);
            this.existingPaths = ImmutableSet.copyOf(paths);

            // Each path goes on its own bullet line and the list ends with a period. For /a and /b
            // the text is "\n  • /a,\n  • /b.", inserted into the localized message.
            StringJoiner joiner = new StringJoiner(",\n  \u2022 ", "\n  \u2022 ", ".");
            paths.stream()
                    .map(p -> p.toAbsolutePath().toString())
                    .forEachOrdered(joiner::add);

            this.errors = ImmutableList.of(
                    Messages.productsHomeContainsFiles(joiner.toString())
            );
        }


        @Nonnull
        @Override
        public List<String> getErrors() {
            return errors;
        }

        @Nonnull
        @Override
        public Set<Path> getExistingPaths() {
            return existingPaths;
        }

        @Override
        public String toString() {
            return "ProductsHomeNotEmptyFailure{" + errors + '}';
        }
    }

    private static final class HardwareValidationFailure implements IHardwareValidationFailure {

        private final List<String> errors;

        HardwareValidationFailure(List<String> errors) {
            this.errors = ImmutableList.copyOf(errors);
        }

        @Nonnull
        @Override
        public List<String> getErrors() {
            return errors;
        }

        @Override
        public String toString() {
            return "HardwareValidationFailure{"
                    + "errors=" + errors
                    + '}';
        }
    }

    private static final class UserActionsValidationFailure implements IUserActionsValidationFailure {
        private final List<String> errors;
        private final ProductKey productKey;

        UserActionsValidationFailure(ProductKey productKey, List<String> errors) {
            // A null product key is rejected with IllegalArgumentException, because callers use
            // the key to tell which product's user settings failed.
            Preconditions.checkArgument(productKey != null, "productKey must not be null");
            this.productKey = productKey;
            this.errors = ImmutableList.copyOf(errors);
        }

        @Nonnull
        @Override
        public ProductKey getProductKey() {
            return productKey;
        }

        @Nonnull
        @Override
        public List<String> getErrors() {
            return errors;
        }

        @Override
        public String toString() {
            return "UserActionsValidationFailure{"
                    + "errors=" + errors
                    + ", productKey=" + productKey
                    + '}';
        }
    }

    private static final class SignatureValidationFailure implements ISignatureValidationFailure {

        @Nonnull
        @Override
        public List<String> getErrors() {
            // Builds a new single-message list on each call, so the localized text is resolved
            // when the errors are read.
            return ImmutableList.of(
                    Messages.signatureValidationFailed()
            );
        }

        @Override
        public String toString() {
            return "SignatureValidationFailure{}";
        }
    }

    private static class CheckSignatureValidationListener extends SimpleSignatureValidationListener {
        /**
         * Set only by onAllEntitiesOk. Any other callback inherited from the base listener leaves
         * it false.
         */
        private boolean ok;
        /**
         * Set when any product is reported, whether ok or with a warning. A run that reports no
         * products therefore stays ok.
         */
        private boolean hasProductsToInstall;

        @Override
        public void onProductWarning(DistroProductInfo info) {
            hasProductsToInstall = true;
        }

        @Override
        public void onProductOk(DistroProductInfo info) {
            hasProductsToInstall = true;
        }

        @Override
        public void onAllEntitiesOk() {
            ok = true;
        }

        /**
         * @return true if all entities were reported ok or there are no products reported to be installed.
         */
        boolean isOk() {
            return ok || !hasProductsToInstall;
        }

    }

    /**
     * Class that calculates closest byte size units for two byte size quantities subject to interval.
     */
    static final class ByteSizeDifferenceCalculator {
        /**
         * The whole number of the chosen unit in the required size. It holds raw bytes when no
         * unit was chosen.
         */
        private final BigInteger required;
        private final BigInteger actual;
        /**
         * The unit both counts are expressed in, or B when no unit met the conditions.
         */
        private final ByteSizeUnit unit;
        private final DecimalFormat dec = new DecimalFormat();

        /**
         * Walks from the last ByteSizeUnit constant down to the first. It picks the first unit in
         * which required holds at least one whole unit, the whole counts differ, and the first two
         * fractional digits match. Example with a 1024-byte unit: required 2048 and actual 1024
         * give 2 against 1 with fractions 0 and 0, so that unit is chosen.
         */
        private ByteSizeDifferenceCalculator(BigInteger requiredBytes, BigInteger actualBytes) {
            dec.setMinimumIntegerDigits(1);
            dec.setMinimumFractionDigits(0);
            dec.setMaximumFractionDigits(0);
            final ByteSizeUnit[] units = ByteSizeUnit.values();
            for (int i = units.length - 1; i >= 0; i--) {
                final ByteSizeUnit currentUnit = units[i];
                BigInteger bytesInUnit = currentUnit.toBytes(BigInteger.ONE);
                BigInteger[] req = requiredBytes.divideAndRemainder(bytesInUnit);
                // if quantity less than one take previous unit
                if (req[0].longValue() >= 1) {

                    BigInteger[] act = actualBytes.divideAndRemainder(bytesInUnit);
                    // If the whole counts match, both values would print the same, so a smaller
                    // unit is tried. For example, 1.5 and 1.2 units would both show as 1.
                    if (req[0].equals(act[0])) {
                        continue;
                    }
                    // compare the first two fractional digits of both quantities
                    BigInteger reqFraq = req[1].multiply(BigInteger.valueOf(100)).divide(bytesInUnit);
                    BigInteger actFraq = act[1].multiply(BigInteger.valueOf(100)).divide(bytesInUnit);
                    // Differing two-digit fractions mean truncation would hide part of the gap, so
                    // a smaller unit is tried. For example, required 2560 and actual 1024 in a
                    // 1024-byte unit give fractions 50 and 0.
                    if (!reqFraq.equals(actFraq)) {
                        continue;
                    }
                    this.required = req[0];
                    this.actual = act[0];
                    this.unit = currentUnit;
                    return;
                }
            }
            // If no unit qualifies, both sizes are shown in plain bytes.
            this.required = requiredBytes;
            this.actual = actualBytes;
            this.unit = ByteSizeUnit.B;
        }

        @Nonnull
        static ByteSizeDifferenceCalculator of(ByteSize required, ByteSize actual) {
            BigInteger requiredBytes = required.toBytes();
            BigInteger actualBytes = actual.toBytes();
            // Requires required to be strictly greater than actual, otherwise
            // IllegalArgumentException. validateHardware calls this only after finding the
            // physical memory below the requirement, which meets that rule.
            checkArgument(requiredBytes.compareTo(actualBytes) > 0, "required must be >= actual");
            return new ByteSizeDifferenceCalculator(requiredBytes, actualBytes);
        }

        @Nonnull
        ByteSize getRequired() {
            // Rebuilds a ByteSize from the truncated whole count and the chosen unit, dropping any
            // fractional part.
            return ByteSize.from(required, unit);
        }


        @Nonnull
        ByteSize getActual() {
            return ByteSize.from(actual, unit);
        }
    }
}
