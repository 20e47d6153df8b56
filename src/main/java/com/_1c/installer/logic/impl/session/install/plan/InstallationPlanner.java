/*
 * Builds the ordered list of steps for one installation request and wraps it in an
 * InstallationPlan. The list opens with a prerequisite check and a directory deletion step, then
 * holds at most one installer install or reinstall group, then one composite step per product to
 * install, modify and uninstall, in that order. Each product group gets its own ProgressTracker
 * from the provider, and that group's copy or delete steps and its composite share it. Host OS
 * rules decide whether shortcut, URI scheme and macOS application steps are added. Copy steps get
 * weights from distro sizes: a part's share of the product bytes and that share per megabyte.
 */
package com._1c.installer.logic.impl.session.install.plan;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.core.InstallerComponentVersionsAnalyzer;
import com._1c.installer.logic.impl.session.gate.host.HostMacosApplicationsSupportRule;
import com._1c.installer.logic.impl.session.gate.host.HostShortcutsSupportRule;
import com._1c.installer.logic.impl.session.gate.host.HostUriSchemesSupportRule;
import com._1c.installer.logic.impl.session.install.plan.steps.StepsFactory;
import com._1c.installer.logic.impl.session.install.plan.steps.base.IStep;
import com._1c.installer.logic.impl.session.install.plan.steps.base.InstallationSuspensionRoutine;
import com._1c.installer.logic.impl.session.install.plan.steps.base.ProgressTracker;
import com._1c.installer.logic.session.install.InstallationActionRequest;
import com._1c.installer.logic.session.install.ProductInstallationParams;
import com._1c.installer.logic.session.install.ProductModificationParams;
import com._1c.installer.logic.session.install.ProductUninstallationParams;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Creates {@link InstallationPlan installation procedure steps}.
 */
public class InstallationPlanner {

    /**
     * Read only for the host OS type, which the three support checks pass to static host rules.
     */
    private final IEnvironment env;
    private final IDistroDataService distroDataService;
    /**
     * Accessed only through factory(), which calls get() on every use, so the provider's scope
     * decides whether one factory builds the whole plan.
     */
    private final Provider<StepsFactory> factory;
    private final Provider<InstallerComponentVersionsAnalyzer> installerComponentVersionsAnalyzerProvider;
    /**
     * get() is called once per product plan, and that tracker is then shared by all
     * progress-reporting steps of that product.
     */
    private final Provider<ProgressTracker> progressTrackerProvider;

    @Inject
    InstallationPlanner(
            IEnvironment env,
            IDistroDataService distroDataService,
            Provider<StepsFactory> factory,
            Provider<InstallerComponentVersionsAnalyzer> installerComponentVersionsAnalyzerProvider,
            Provider<ProgressTracker> progressTrackerProvider) {

        this.env = env;
        this.distroDataService = distroDataService;
        this.factory = factory;
        this.installerComponentVersionsAnalyzerProvider = installerComponentVersionsAnalyzerProvider;
        this.progressTrackerProvider = progressTrackerProvider;
    }

    /**
     * Creates installation steps according to given request.
     *
     * @param request Installation action request.
     * @param installationSuspensionRoutine Installation suspension routine.
     * @return New installation plan.
     */
    @Nonnull
    public InstallationPlan createPlan(
            InstallationActionRequest request,
            InstallationSuspensionRoutine installationSuspensionRoutine) {

        // Guava checkArgument throws IllegalArgumentException with the given message when either
        // argument is null.
        checkArgument(request != null, "request must not be null.");
        checkArgument(installationSuspensionRoutine != null, "installationSuspensionRoutine must not be null.");

        // These flags only feed the onlyUninstallation value passed to the plan.
        boolean hasInstallationSteps = false;
        boolean hasUninstallationSteps = false;

        List<IStep> steps = new ArrayList<>();

        // These two steps come first whatever the request holds, so even a request with no
        // products gives a plan of two steps.
        steps.add(factory().createCheckPrerequisitesStep(request));
        steps.add(factory().createDeleteConfirmedDirectoriesStep(request));

        // Reinstallation is tested first, so if the analyzer reports both cases only the reinstall
        // group is added; the plan never has two installer groups.
        InstallerComponentVersionsAnalyzer analyzer = installerComponentVersionsAnalyzerProvider.get();
        if (analyzer.haveToReinstallInstaller()) {
            steps.add(planInstallerReinstallation(request));
            hasInstallationSteps = true;
        } else if (analyzer.haveToInstallInstaller()) {
            steps.add(planInstallerInstallation(request));
            hasInstallationSteps = true;
        }

        // Products are planned in a fixed order: installs, then modifications, then
        // uninstallations.
        for (ProductInstallationParams installParams: request.getProductsToInstall()) {
            steps.add(planProductInstallation(request, installParams, installationSuspensionRoutine));
            hasInstallationSteps = true;
        }

        for (ProductModificationParams modifyParams: request.getProductsToModify()) {
            steps.add(planProductModification(request, modifyParams, installationSuspensionRoutine));
            hasInstallationSteps = true;
        }

        for (ProductUninstallationParams uninstallParams: request.getProductsToUninstall()) {
            steps.add(planProductUninstallation(request, uninstallParams));
            hasUninstallationSteps = true;
        }

        // For example, a request that only removes products and needs no installer work gives
        // true; any installer group, install or modification gives false, and an empty request
        // gives false because no uninstall step was added.
        boolean onlyUninstallation = hasUninstallationSteps && !hasInstallationSteps;

        return new InstallationPlan(steps, onlyUninstallation);
    }

    /**
     * Plan of first installer installation.
     */
    @Nonnull
    private IStep planInstallerInstallation(InstallationActionRequest request) {
        // The capacity is only a hint; with every host feature supported the group holds eight
        // steps.
        List<IStep> installerSteps = new ArrayList<>(5);
        installerSteps.add(factory().createCreateInstallReinstallInstallerInventoryVersionStep(request));
        installerSteps.add(factory().createRegisterInstallerStep());
        installerSteps.add(factory().createCopyInstallerFilesStep());
        if (areShortcutsSupported()) {
            installerSteps.add(factory().createCreateInstallerShortcutsStep());
        }
        if (areUriSchemesSupported()) {
            installerSteps.add(factory().createRegisterInstallerUriSchemesStep());
        }
        if (areMacosAppsSupported()) {
            installerSteps.add(factory().createRegisterInstallerMacosApplicationsStep());
        }
        // The exported path is keyed by the installer component from the distro info, not by
        // anything in the request.
        installerSteps.add(factory().createExportInstallerPathStep(
                distroDataService.getDistroInfo().getInstaller().getComponentKey()));
        // The inventory commit comes after all installer steps, so it records the install only
        // once files, registration and path export are planned.
        installerSteps.add(factory().createInstallReinstallInstallerCommitInventoryStep());
        return factory().createInstallInstallerStep(installerSteps);
    }

    /**
     * Plan of second and following installer re-installations.
     */
    @Nonnull
    private IStep planInstallerReinstallation(InstallationActionRequest request) {
        // The capacity is only a hint; with every host feature supported this group holds fourteen
        // steps. The old registration is removed before the new one is made, and the rest of the
        // old installation is removed only after the inventory commit.
        List<IStep> installerSteps = new ArrayList<>(9);
        installerSteps.add(factory().createCreateInstallReinstallInstallerInventoryVersionStep(request));
        installerSteps.add(factory().createUnregisterInstallerStep());
        installerSteps.add(factory().createRegisterInstallerStep());
        installerSteps.add(factory().createCopyInstallerFilesStep());
        if (areShortcutsSupported()) {
            installerSteps.add(factory().createCreateInstallerShortcutsStep());
        }
        if (areUriSchemesSupported()) {
            installerSteps.add(factory().createRegisterInstallerUriSchemesStep());
        }
        if (areMacosAppsSupported()) {
            installerSteps.add(factory().createRegisterInstallerMacosApplicationsStep());
        }
        installerSteps.add(factory().createExportInstallerPathStep(
                distroDataService.getDistroInfo().getInstaller().getComponentKey()));
        // Every removal step for the old installer comes after this commit.
        installerSteps.add(factory().createInstallReinstallInstallerCommitInventoryStep());
        // Removal of the previously installed installer
        if (areMacosAppsSupported()) {
            installerSteps.add(factory().createUnregisterInstallerMacosApplicationsStep());
        }
        installerSteps.add(factory().createDeleteInstallerFilesStep());
        if (areShortcutsSupported()) {
            installerSteps.add(factory().createDeleteInstallerShortcutsStep());
        }
        if (areUriSchemesSupported()) {
            installerSteps.add(factory().createUnregisterInstallerUriSchemesStep());
        }
        installerSteps.add(factory().createDeleteInstallerPathsStep());

        return factory().createReinstallInstallerStep(installerSteps);
    }

    /**
     * Detailed plan of given product installation.
     */
    @Nonnull
    private IStep planProductInstallation(
            InstallationActionRequest request,
            ProductInstallationParams installParams,
            InstallationSuspensionRoutine installationSuspensionRoutine) {

        // One tracker serves the product file copy, every component copy and the composite install
        // step, so their progress adds up within this product.
        ProgressTracker progressTracker = progressTracker();
        List<IStep> productSteps = new ArrayList<>();
        productSteps.add(factory().createCreateInstallProductInventoryVersionStep(request, installParams));
        productSteps.add(factory().createRegisterProductStep(installParams));
        // The product's own files are copied before any component and before the product-level
        // shortcut, URI and macOS steps.
        productSteps.add(planCopyProductFiles(installParams, progressTracker, installationSuspensionRoutine));
        if (areShortcutsSupported()) {
            productSteps.add(factory().createCreateProductShortcutsStep(installParams));
        }
        if (areUriSchemesSupported()) {
            productSteps.add(factory().createRegisterProductUriSchemesStep(installParams));
        }
        if (areMacosAppsSupported()) {
            productSteps.add(factory().createRegisterProductMacosApplicationsStep(installParams));
        }

        // Required disk space for the selected components is the denominator for each component's
        // weight below.
        BigDecimal productSize = new BigDecimal(
                getProductDiskSize(installParams.getKey(), installParams.getSelectedComponents()));

        DistroProductInfo product = distroDataService.getProduct(installParams.getKey());
        for (ComponentKey componentKey : installParams.getSelectedComponents()) {
            DistroComponentInfo component = product.getComponent(componentKey);

            // The raw byte count goes to the copy step as well as into the weight.
            BigInteger rawCompSizeBytes = component.getSize().toBytes();

            // Share of the component in the total size, and that share per megabyte of the component
            double compWeight = (productSize.compareTo(BigDecimal.ZERO) > 0)
                    ? new BigDecimal(rawCompSizeBytes).setScale(4, RoundingMode.HALF_UP)
                            .divide(productSize, RoundingMode.HALF_UP).doubleValue()
                    : 0.0;
            // compWeight keeps four decimals because the dividend is set to scale 4 and
            // divide(divisor, HALF_UP) keeps that scale: 52,428,800 bytes over 209,715,200 gives
            // 0.2500. compMbWeight divides that weight by the component's megabytes, rounding DOWN
            // to the scale of the BigDecimal built from the double. It is zero when the weight is
            // zero or toMBytes is zero, and a zero product size gives weight 0.0 with no division.
            BigDecimal compMbWeight = (compWeight > 0.0
                            && component.getSize().toMBytes().compareTo(BigInteger.ZERO) > 0)
                    ? new BigDecimal(compWeight).divide(new BigDecimal(component.getSize().toMBytes()), RoundingMode.DOWN)
                    : BigDecimal.ZERO;

            // Component steps are appended flat into the product list, after the product-level
            // registration steps.
            productSteps.addAll(planComponentInstallation(
                    installParams.getKey(),
                    componentKey,
                    compWeight,
                    compMbWeight,
                    rawCompSizeBytes,
                    progressTracker,
                    installationSuspensionRoutine));
        }
        // The user management step is planned only when the install parameters carry user
        // parameters.
        if (installParams.getUserParameters() != null) {
            productSteps.add(factory().createManageProductUserStep(installParams));
        }
        // The inventory commit follows every copy and registration step of the product; deleting
        // old singleton files comes after it.
        productSteps.add(factory().createInstallProductCommitInventoryStep(installParams));

        productSteps.add(factory().createDeleteOldSingletonFilesStep(request, installParams.getKey()));

        // The composite gets the same tracker and suspension routine as its copy steps.
        return factory().createInstallProductStep(
                installParams,
                productSteps,
                progressTracker,
                installationSuspensionRoutine);
    }

    /**
     * Detailed plan of given product uninstallation.
     */
    @Nonnull
    private IStep planProductUninstallation(
            InstallationActionRequest request,
            ProductUninstallationParams uninstallParams) {

        // Here the inventory commit comes right after unregistering and before any files are
        // deleted, the reverse of installation, where the commit comes last. No suspension routine
        // is passed to any uninstall step.
        ProgressTracker progressTracker = progressTracker();
        List<IStep> productSteps = new ArrayList<>();
        productSteps.add(factory().createCreateUninstallProductInventoryVersionStep(request, uninstallParams));
        productSteps.add(planUnregisterProductStep(uninstallParams));
        productSteps.add(factory().createUninstallProductCommitInventoryStep(uninstallParams));
        // Each selected component's deletion steps are added before the product's own files are
        // deleted.
        for (ComponentKey componentKey : uninstallParams.getSelectedComponents()) {
            productSteps.addAll(
                    planDeleteComponentStep(uninstallParams.getKey(), componentKey, progressTracker));
        }
        if (areMacosAppsSupported()) {
            productSteps.add(factory().createUnregisterProductMacosApplicationsStep(uninstallParams));
        }
        // The product file deletion shares the tracker used by the component file deletions above.
        productSteps.add(planDeleteProductFiles(uninstallParams, progressTracker));
        if (areShortcutsSupported()) {
            productSteps.add(factory().createDeleteProductShortcutsStep(uninstallParams));
        }
        if (areUriSchemesSupported()) {
            productSteps.add(factory().createUnregisterProductUriSchemesStep(uninstallParams));
        }

        return factory().createUninstallProductStep(uninstallParams, productSteps, progressTracker);
    }

    /**
     * Detailed plan of given product modification.
     */
    @Nonnull
    private IStep planProductModification(
            InstallationActionRequest request,
            ProductModificationParams modifyParams,
            InstallationSuspensionRoutine installationSuspensionRoutine) {

        // Unlike installation, modification plans no product-file copy; only added components are
        // copied.
        ProgressTracker progressTracker = progressTracker();
        List<IStep> productSteps = new ArrayList<>();
        productSteps.add(factory().createCreateModifyProductInventoryVersionStep(request, modifyParams));
        // This factory method is named plan but is used like the other create calls and returns
        // one step.
        productSteps.add(factory().planProductModificationStep(modifyParams));

        ProductKey productKey = modifyParams.getKey();

        // Weights are computed against the size of the components being added only, so their
        // shares are relative to installSize and not to the whole product.
        if (modifyParams.hasComponentsToInstall()) {
            BigDecimal installSize = new BigDecimal(
                    getProductDiskSize(productKey, modifyParams.getComponentsToInstall()));

            DistroProductInfo product = distroDataService.getProduct(productKey);
            for (ComponentKey componentKey : modifyParams.getComponentsToInstall()) {
                DistroComponentInfo component = product.getComponent(componentKey);

                BigInteger rawCompSizeBytes = component.getSize().toBytes();

                // Same arithmetic as in planProductInstallation: four decimals with HALF_UP, and
                // 0.0 when installSize is zero.
                double compWeight = (installSize.compareTo(BigDecimal.ZERO) > 0)
                        ? new BigDecimal(rawCompSizeBytes).setScale(4, RoundingMode.HALF_UP)
                                .divide(installSize, RoundingMode.HALF_UP).doubleValue()
                        : 0.0;
                BigDecimal compMbWeight = (compWeight > 0.0
                                && component.getSize().toMBytes().compareTo(BigInteger.ZERO) > 0)
                        ? new BigDecimal(compWeight).divide(new BigDecimal(component.getSize().toMBytes()), RoundingMode.DOWN)
                        : BigDecimal.ZERO;

                productSteps.addAll(planComponentInstallation(
                        productKey,
                        componentKey,
                        compWeight,
                        compMbWeight,
                        rawCompSizeBytes,
                        progressTracker,
                        installationSuspensionRoutine));
            }
        }
        // The inventory is committed after added components are installed and before removed
        // components are deleted.
        productSteps.add(factory().createModifyProductCommitInventoryStep(modifyParams));
        // Each removed component gets the same flat deletion sequence used for uninstallation.
        for (ComponentKey componentKey : modifyParams.getComponentsToUninstall()) {
            productSteps.addAll(planDeleteComponentStep(productKey, componentKey, progressTracker));
        }

        // Old singleton files are cleaned up only when something was installed; a removal-only
        // modification skips it.
        if (modifyParams.hasComponentsToInstall()) {
            productSteps.add(factory().createDeleteOldSingletonFilesStep(request, productKey));
        }

        return factory().createModifyProductStep(modifyParams, productSteps, progressTracker, installationSuspensionRoutine);
    }

    @Nonnull
    private IStep planUnregisterProductStep(ProductUninstallationParams params) {
        return factory().createUnregisterProductStep(params);
    }

    @Nonnull
    private List<IStep> planDeleteComponentStep(
            ProductKey productKey,
            ComponentKey componentKey,
            ProgressTracker progressTracker) {

        // Deletion order is ring modules, component paths, macOS application unregistration,
        // files, shortcuts, then URI schemes; the list is returned flat for the caller to append.
        List<IStep> componentSteps = new ArrayList<>(4);
        componentSteps.add(planDeleteRingModulesStep(productKey, componentKey));
        componentSteps.add(planDeleteComponentPathsStep(productKey, componentKey));
        if (areMacosAppsSupported()) {
            componentSteps.add(factory().createUnregisterComponentMacosApplicationsStep(productKey, componentKey));
        }
        componentSteps.add(planDeleteComponentFilesStep(productKey, componentKey, progressTracker));
        if (areShortcutsSupported()) {
            componentSteps.add(factory().createDeleteComponentShortcutsStep(productKey, componentKey));
        }
        if (areUriSchemesSupported()) {
            componentSteps.add(factory().createUnregisterComponentUriSchemesStep(productKey, componentKey));
        }

        return componentSteps;
    }

    @Nonnull
    private IStep planDeleteRingModulesStep(ProductKey productKey, ComponentKey componentKey) {
        return factory().createDeleteRingModulesStep(productKey, componentKey);
    }

    @Nonnull
    private IStep planDeleteComponentPathsStep(ProductKey productKey, ComponentKey componentKey) {
        return factory().createDeleteComponentPathsStep(productKey, componentKey);
    }

    @Nonnull
    private IStep planDeleteComponentFilesStep(
            ProductKey productKey,
            ComponentKey componentKey,
            ProgressTracker progressTracker) {

        return factory().createDeleteComponentFilesStep(productKey, componentKey, progressTracker);
    }

    /**
     * The tracker is marked nullable here, but the only caller passes the per-product tracker.
     */
    @Nonnull
    private IStep planDeleteProductFiles(
            ProductUninstallationParams params,
            @Nullable ProgressTracker progressTracker) {

        return factory().createDeleteProductFilesStep(params, progressTracker);
    }

    @Nonnull
    private IStep planCopyProductFiles(
            ProductInstallationParams installParams,
            ProgressTracker progressTracker,
            InstallationSuspensionRoutine installationSuspensionRoutine) {

        // The product's own bytes are weighed against the full required size of the product with
        // its selected components.
        BigInteger ownProductBytes = getProductOwnDiskSize(installParams);
        // Integer division truncates to whole megabytes: 3,145,728 bytes gives 3, while 1,000,000
        // bytes gives 0, which makes the per-megabyte weight zero.
        BigInteger ownProductMb = ownProductBytes.divide(BigInteger.valueOf(1024 * 1024));
        BigInteger totalBytes = getProductDiskSize(installParams.getKey(), installParams.getSelectedComponents());
        // For example, 10,485,760 own bytes over 41,943,040 total bytes gives 0.2500, kept at four
        // decimals by the dividend's scale; a zero total gives 0.0 and avoids a division by zero.
        double productFilesWeight = (totalBytes.compareTo(BigInteger.ZERO) > 0)
                ? new BigDecimal(ownProductBytes).setScale(4, RoundingMode.HALF_UP)
                        .divide(new BigDecimal(totalBytes), RoundingMode.HALF_UP).doubleValue()
                : 0.0;
        // The per-megabyte value is rounded DOWN to the scale of the BigDecimal built from the
        // double weight.
        BigDecimal productFilesMbWeight = (ownProductMb.compareTo(BigInteger.ZERO) > 0
                )
                ? new BigDecimal(productFilesWeight).divide(new BigDecimal(ownProductMb), RoundingMode.DOWN)
                : BigDecimal.ZERO;

        return factory().createCopyProductFilesStep(
                installParams,
                productFilesWeight,
                productFilesMbWeight,
                progressTracker,
                installationSuspensionRoutine);
    }

    /**
     * The product is looked up again on each call, and the size is the disk space the distro info
     * reports as needed for this set of components, in bytes.
     */
    @Nonnull
    private BigInteger getProductDiskSize(ProductKey productKey, Set<ComponentKey> componentsToInstall) {
        DistroProductInfo product = distroDataService.getProduct(productKey);
        return product.getRequiredDiskSpace(componentsToInstall).toBytes();
    }

    /**
     * The product's own size as the distro info reports it, in bytes; its share of the total is
     * computed in planCopyProductFiles.
     */
    @Nonnull
    private BigInteger getProductOwnDiskSize(ProductInstallationParams params) {
        DistroProductInfo product = distroDataService.getProduct(params.getKey());
        return product.getOwnSize().toBytes();
    }

    @Nonnull
    private List<IStep> planComponentInstallation(
            ProductKey productKey,
            ComponentKey componentKey,
            double compWeight,
            BigDecimal compMbWeight,
            BigInteger rawCompSizeBytes,
            ProgressTracker progressTracker,
            InstallationSuspensionRoutine installationSuspensionRoutine) {

        // The capacity is only a hint; up to six steps are added. The file copy comes first, then
        // shortcuts, URI schemes and macOS applications when the host supports them, then ring
        // module registration and path export.
        List<IStep> componentSteps = new ArrayList<>(4);
        componentSteps.add(factory().createCopyComponentFilesStep(
                productKey,
                componentKey,
                compWeight,
                compMbWeight,
                rawCompSizeBytes,
                progressTracker,
                installationSuspensionRoutine));
        if (areShortcutsSupported()) {
            componentSteps.add(factory().createCreateComponentShortcutsStep(productKey, componentKey));
        }
        if (areUriSchemesSupported()) {
            componentSteps.add(factory().createRegisterComponentUriSchemesStep(productKey, componentKey));
        }
        if (areMacosAppsSupported()) {
            componentSteps.add(factory().createRegisterComponentMacosApplicationsStep(productKey, componentKey));
        }
        componentSteps.add(factory().createRegisterRingModulesStep(productKey, componentKey));
        componentSteps.add(factory().createExportComponentPathStep(productKey, componentKey));

        return componentSteps;
    }

    /**
     * Each call reads the OS type from the environment again; the three support checks are
     * consulted while building every step group.
     */
    private boolean areShortcutsSupported() {
        return HostShortcutsSupportRule.areShortcutsSupported(env.getOsType());
    }

    private boolean areUriSchemesSupported() {
        return HostUriSchemesSupportRule.areUriSchemesSupported(env.getOsType());
    }

    private boolean areMacosAppsSupported() {
        return HostMacosApplicationsSupportRule.areMacosApplicationsSupported(env.getOsType());
    }

    /**
     * Each call goes through the provider, so the steps in one plan may come from separate factory
     * instances if the provider is not scoped.
     */
    private StepsFactory factory() {
        return factory.get();
    }

    /**
     * A fresh get() per product keeps progress tracking separate for each product group.
     */
    private ProgressTracker progressTracker() {
        return progressTrackerProvider.get();
    }
}
