/*
 * Copies a product's own files, as declared in the distribution, from its product archive into the
 * product's directory under the inventory's editing products home. doApply does nothing for
 * products without files or already present in the current inventory version; the presence check
 * and the products-home lookup run under the central inventory's monitor. Otherwise
 * CopyFilesAction copies the manifest's files with the progress tracker and suspension routine,
 * and the weight it tracked is subtracted from the step's remaining weight. doRollback undoes the
 * copy only when targetDir, file presence and installedAlready show that doApply reached copying.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.distro.service.DistroLayout;
import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.CopyFilesAction;
import com._1c.installer.logic.impl.session.install.plan.steps.arc.JarExtractor;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.impl.session.install.plan.steps.base.InstallationSuspensionRoutine;
import com._1c.installer.logic.impl.session.install.plan.steps.base.ProgressTracker;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.ProductInstallationParams;
import com._1c.installer.model.distro.file.FileInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ProductKey;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * This class represents the wrapper around {@link CopyFilesAction} that handles copying product files
 * declared in installer distribution to inventory archive directory.
 *
 * <h5>Instructions</h5>
 * <ol>
 *     <li>Determine destination directory for product files from corresponding inventory directory and product key
 *     from provided installation parameters</li>
 *     <li>Skip copying if the product is already present in current inventory version</li>
 *     <li>Use {@link CopyFilesAction#apply(Path, Path, CopyFilesAction.IManifestFiles, BigDecimal,
 *     ProgressTracker, InstallationSuspensionRoutine)}
 *     to copy files to destination directory with manifest retrieved from distribution data service</li>
 * </ol>
 */
@SuppressWarnings({"PMD.CouplingBetweenObjects", "PMD.ExcessiveImports"}) // Class uses some centric classes of inventory
class CopyProductFilesStep
        extends AbstractStep {
    private final CentralInventory centralInventory;
    private final IInventoryOperations inventoryOperations;
    private final IDistroDataService distroDataService;
    private final CopyFilesAction copyFilesAction;
    private final ProductInstallationParams installParams;
    private final BigDecimal mbWeight;
    private final ProgressTracker progressTracker;
    private final InstallationSuspensionRoutine installationSuspensionRoutine;
    private final String productName;
    // True when the current inventory version already lists a product with this key; doRollback
    // then leaves the files alone.
    private volatile boolean installedAlready;
    // Stays null unless doApply got as far as copying; doRollback treats null as nothing copied.
    private volatile Path targetDir;
    // Weight not yet covered by what CopyFilesAction reports as tracked; it starts at the
    // constructor's weight and never drops below zero.
    private double notTrackedWeight;

    //CHECKSTYLE NEXT 1 parameter: It is justified
    CopyProductFilesStep(
            final CentralInventory centralInventory,
            final IInventoryOperations inventoryOperations,
            final IDistroDataService distroDataService,
            final CopyFilesAction copyFilesAction,
            final ProductInstallationParams installParams,
            final double weight,
            final BigDecimal mbWeight,
            final ProgressTracker progressTracker,
            final InstallationSuspensionRoutine installationSuspensionRoutine,
            final String productName) {
        super(IMessagesList.Messages.copyProductFilesStepDescription(productName), true);
        this.centralInventory = centralInventory;
        this.inventoryOperations = inventoryOperations;
        this.distroDataService = distroDataService;
        this.copyFilesAction = copyFilesAction;
        this.installParams = installParams;
        this.notTrackedWeight = weight;
        this.progressTracker = progressTracker;
        this.mbWeight = mbWeight;
        this.installationSuspensionRoutine = installationSuspensionRoutine;
        this.productName = productName;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(IMessagesList.Messages.copyProductFilesStepStarted(productName));
    }

    @Override
    protected void describeApplyResult() {
        if (Thread.currentThread().isInterrupted()) {
            setApplyStatusDescription(IMessagesList.Messages.copyProductFilesStepInterrupted(productName));
        } else {
            setApplyStatusDescription(IMessagesList.Messages.copyProductFilesStepCompleted(productName));
        }
    }

    @Override
    protected void describeApplyFailure(Throwable t) {
        setApplyStatusDescription(IMessagesList.Messages.copyProductFilesStepFailed(productName));
    }

    @Override
    protected void describeRollback() {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " "
                + IMessagesList.Messages.copyProductFilesStepRollback());
    }

    @Override
    protected void describeRollbackResult() {
        if (Thread.currentThread().isInterrupted()) {
            setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " "
                    + IMessagesList.Messages.copyProductFilesStepRollbackInterrupted());
        } else {
            setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " "
                    + IMessagesList.Messages.copyProductFilesStepRollbackCompleted());
        }
    }

    @Override
    protected void describeRollbackFailure(Throwable t) {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " "
                + IMessagesList.Messages.copyProductFilesStepRollbackFailed());
    }

    @Override
    public double getWeight() {
        return this.notTrackedWeight;
    }

    @Override
    protected void doApply(IInstallationListener listener) {
        ProductKey productKey = this.installParams.getKey();
        DistroProductInfo productInfo = this.distroDataService.getProduct(productKey);
        if (!productInfo.hasFiles()) {
            // Products with no declared files have nothing to copy; targetDir stays null, so
            // rollback also returns early.
            return;
        }
        // Determine product files destination directory
        Path currentProductsHome;
        synchronized (centralInventory) {
            IInventoryVersion currentVersion = this.centralInventory.getCurrentVersion();
            // With no current inventory version, nothing can be installed yet, so the product is
            // treated as new.
            if (currentVersion == null) {
                this.installedAlready = false;
            } else {
                try {
                    // Compares whole ProductKey values with equals, so only an exact key match
                    // counts as already installed.
                    this.installedAlready = currentVersion.getMetadata().productsStream()
                            .anyMatch(p -> p.getKey().equals(productKey));
                } catch (InterruptedException e) {
                    // When reading metadata is interrupted, the step logs it, calls interrupt()
                    // and returns before targetDir is set, so nothing is copied or later rolled
                    // back.
                    logInterruption();
                    interrupt();
                    return;
                }
            }
            if (this.installedAlready) {
                // Returning here also keeps targetDir null.
                return;
            }
            currentProductsHome = this.inventoryOperations.getEditingProductsHome(this.centralInventory);
        }
        // Product files go to the directory derived from the product key, not to any component
        // directory.
        this.targetDir = InstalledFilesLayout
                .getProductDir(currentProductsHome, productKey);
        Path parFile = DistroLayout.getProductArchiveLocation(this.distroDataService.getDarPath(), productKey);
        // apply returns the weight it tracked while copying; with remaining weight 5 and tracked
        // weight 3.5, the step keeps 1.5.
        this.notTrackedWeight -= this.copyFilesAction.apply(
                parFile,
                this.targetDir,
                createManifestFiles(productInfo),
                this.mbWeight,
                this.progressTracker,
                this.installationSuspensionRoutine
        );
        // Clamps at zero, so a tracked weight above the remaining weight, such as 6 against 5,
        // leaves 0 rather than -1.
        this.notTrackedWeight = this.notTrackedWeight >= 0d ? this.notTrackedWeight : 0d;
    }

    @Override
    protected void doRollback(IInstallationListener listener) {
        if (this.targetDir == null) {
            // Nothing was copied
            return;
        }
        ProductKey productKey = this.installParams.getKey();
        DistroProductInfo productInfo = this.distroDataService.getProduct(productKey);
        // Repeats doApply's no-files check, so the rollback decision does not rest on targetDir
        // alone.
        if (!productInfo.hasFiles()) {
            return;
        }
        if (this.installedAlready) {
            // Already installed, just cancel rollback
            return;
        }
        this.copyFilesAction.rollback(this.targetDir, createManifestFiles(productInfo));
    }

    // Builds the manifest from the given product info instead of fetching it again. Both lists are
    // recomputed on every call, each path is mapped through JarExtractor.dataPath into a set, and
    // executables are those flagged isExecutable.
    private CopyFilesAction.IManifestFiles createManifestFiles(DistroProductInfo productInfo) {
        return new CopyFilesAction.IManifestFiles() {
            @Override
            public Collection<String> getAllFiles() {
                return productInfo.getFiles().stream()
                        .map(FileInfo::getPath)
                        .map(JarExtractor::dataPath)
                        .collect(Collectors.toSet());
            }

            @Override
            public Collection<String> getExecutableFiles() {
                return productInfo.getFiles().stream()
                        .filter(FileInfo::isExecutable)
                        .map(FileInfo::getPath)
                        .map(JarExtractor::dataPath)
                        .collect(Collectors.toSet());
            }
        };
    }
}
