/*
 * Copies one component's files from its distribution archive into the component's directory under
 * the inventory's editing products home, as an apply/rollback step that shares a context with
 * InstallProductStep. doApply returns early when the context does not plan the component or the
 * current inventory already has it. Otherwise it resolves the target directory and has
 * CopyFilesAction copy the manifest's files. It then marks the component installed in the context
 * and, for a singleton also planned for removal, stores the old version's unchanged files in the
 * context. doRollback passes the same manifest and the target directory recorded by doApply to
 * CopyFilesAction.rollback.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.distro.service.DistroLayout;
import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.gate.inventory.InventoryDataMapper;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.CollectUnchangedFilesAction;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.CopyFilesAction;
import com._1c.installer.logic.impl.session.install.plan.steps.arc.JarExtractor;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractContextAwareStep;
import com._1c.installer.logic.impl.session.install.plan.steps.base.InstallationSuspensionRoutine;
import com._1c.installer.logic.impl.session.install.plan.steps.base.ProgressTracker;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.model.distro.file.FileInfo;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInventoryMeta;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class represents the wrapper around {@link CopyFilesAction} that handles copying component files
 * declared in distribution to inventory archive directory. Currently it handles all the files declared for component.
 *
 * <h5>Instructions</h5>
 * <ol>
 *     <li>Determine destination directory for component files from corresponding inventory directory and component key</li>
 *     <li>Determine source of component files basing on component key subject of step and data service</li>
 *     <li>Use {@link CopyFilesAction#apply(Path, Path, CopyFilesAction.IManifestFiles, BigDecimal,
 *     ProgressTracker, InstallationSuspensionRoutine)}
 *     to copy files to destination directory with manifest retrieved from distribution data service</li>
 * </ol>
 */
@SuppressWarnings({"PMD.CouplingBetweenObjects", "PMD.ExcessiveImports"}) // Class uses some centric classes of inventory
class CopyComponentFilesStep
        extends AbstractContextAwareStep<InstallProductStep.Context> {
    private final CentralInventory centralInventory;
    private final IInventoryOperations inventoryOperations;
    private final IDistroDataService distroDataService;
    private final CopyFilesAction copyFilesAction;
    private final CollectUnchangedFilesAction collectUnchangedFilesAction;
    private final ProductKey productKey;
    private final ComponentKey componentKey;
    // Passed unchanged to CopyFilesAction.apply alongside the progress tracker; this class does no
    // arithmetic with it.
    private final BigDecimal compMbWeight;
    private final ProgressTracker progressTracker;
    private final InstallationSuspensionRoutine installationSuspensionRoutine;
    private final String productName;
    // Kept only to be returned by getSizeBytes; nothing in this class uses it for copying.
    private final BigInteger rawCompSizeBytes;
    // Set by doApply just before copying and read by doRollback; it stays null when doApply
    // returned early, which makes rollback a no-op.
    private volatile Path targetDir;
    // Step weight not yet covered by the weight CopyFilesAction reports as tracked; it starts as
    // compWeight, can be replaced by setWeight, and doApply reduces it but never below zero.
    private double notTrackedWeight;

    //CHECKSTYLE NEXT 1 parameter: It is justified
    CopyComponentFilesStep(
            final CentralInventory centralInventory,
            final IInventoryOperations inventoryOperations,
            final IDistroDataService distroDataService,
            final CopyFilesAction copyFilesAction,
            final CollectUnchangedFilesAction collectUnchangedFilesAction,
            final ProductKey productKey,
            final ComponentKey componentKey,
            final double compWeight,
            final BigDecimal compMbWeight,
            final BigInteger rawCompSizeBytes,
            final ProgressTracker progressTracker,
            final InstallationSuspensionRoutine installationSuspensionRoutine,
            final String productName) {
        super(IMessagesList.Messages.copyComponentFilesStepDescription(productName), true);
        this.centralInventory = centralInventory;
        this.inventoryOperations = inventoryOperations;
        this.distroDataService = distroDataService;
        this.copyFilesAction = copyFilesAction;
        this.collectUnchangedFilesAction = collectUnchangedFilesAction;
        this.productKey = productKey;
        this.componentKey = componentKey;
        this.notTrackedWeight = compWeight;
        this.compMbWeight = compMbWeight;
        this.rawCompSizeBytes = rawCompSizeBytes;
        this.progressTracker = progressTracker;
        this.installationSuspensionRoutine = installationSuspensionRoutine;
        this.productName = productName;
    }

    // Returns the raw size given to the constructor, unchanged.
    BigInteger getSizeBytes() {
        return this.rawCompSizeBytes;
    }

    // Replaces the remaining weight returned by getWeight; calling it after doApply discards the
    // reduction made there.
    void setWeight(double weight) {
        this.notTrackedWeight = weight;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(IMessagesList.Messages.copyComponentFilesStepStarted(productName));
    }

    @Override
    protected void describeApplyResult() {
        // Reads the current thread's interrupt flag, which collectOldSingletonFiles sets again on
        // interruption, to tell an interrupted apply from a completed one.
        if (Thread.currentThread().isInterrupted()) {
            setApplyStatusDescription(IMessagesList.Messages.copyComponentFilesStepInterrupted(productName));
        } else {
            setApplyStatusDescription(IMessagesList.Messages.copyComponentFilesStepCompleted(productName));
        }
    }

    @Override
    protected void describeApplyFailure(Throwable t) {
        setApplyStatusDescription(IMessagesList.Messages.copyComponentFilesStepFailed(productName));
    }

    @Override
    protected void describeRollback() {
        // Each rollback text is the apply status's phase description, a space, then the rollback
        // message.
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " "
                + IMessagesList.Messages.copyComponentFilesStepRollback());
    }

    @Override
    protected void describeRollbackResult() {
        if (Thread.currentThread().isInterrupted()) {
            setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " "
                    + IMessagesList.Messages.copyComponentFilesStepRollbackInterrupted());
        } else {
            setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " "
                    + IMessagesList.Messages.copyComponentFilesStepRollbackCompleted());
        }
    }

    @Override
    protected void describeRollbackFailure(Throwable t) {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " "
                + IMessagesList.Messages.copyComponentFilesStepRollbackFailed());
    }

    // Returns the remaining weight, so after a copy it reflects only the part CopyFilesAction did
    // not account for.
    @Override
    public double getWeight() {
        return this.notTrackedWeight;
    }

    @Override
    protected void doApply(IInstallationListener listener) {
        // Determine component files destination directory
        if (!context.isPlannedToInstall(this.componentKey)) {
            // Components not planned for installation are left untouched and targetDir stays null,
            // so doRollback also does nothing for them.
            return;
        }
        Path currentProductsHome;
        // The existence check and the products-home lookup run under the central inventory's
        // monitor, so both see the same inventory state; the installer and product steps lock the
        // same object.
        synchronized (centralInventory) {
            if (this.inventoryOperations.componentExistsInCurrent(this.centralInventory, this.componentKey)) {
                this.logger.debug(IMessagesList.Messages.filesCopyingSkipped(this.componentKey));
                return; // component is already present in current inventory
            }
            // Reached only for components absent from the current inventory; for components
            // already present, targetDir stays null, so rollback leaves their existing files
            // alone.
            currentProductsHome = this.inventoryOperations.getEditingProductsHome(this.centralInventory);
        }
        DistroProductInfo product = this.distroDataService.getProduct(this.productKey);
        DistroComponentInfo component = product.getComponent(this.componentKey);
        listener.onProductInstallationStatusUpdated(
                this.productKey,
                IMessagesList.Messages.copyingComponentFiles(component.getDisplayName())
        );
        this.targetDir = InstalledFilesLayout.getComponentDir(
                currentProductsHome,
                componentKey
        );
        Path carFile = DistroLayout.getComponentArchiveLocation(this.distroDataService.getDarPath(), this.componentKey);
        // apply returns the weight it tracked while copying, and that amount is taken off the
        // step's remaining weight below.
        double trackedWeight = this.copyFilesAction.apply(
                carFile,
                this.targetDir,
                createManifestFiles(),
                this.compMbWeight,
                this.progressTracker,
                this.installationSuspensionRoutine
        );
        this.notTrackedWeight -= trackedWeight;
        // Clamps at zero: with remaining weight 10 and tracked weight 7 the rest is 3, while a
        // tracked weight of 12 would give -2 and is stored as 0.
        this.notTrackedWeight = this.notTrackedWeight >= 0d ? this.notTrackedWeight : 0d;
        // Marking happens only after apply returns normally; an exception from apply skips it and
        // the singleton collection.
        markInstalled();
        // Collect unchanged files of the singleton component planned for removal
        InclusionType inclusionType = InventoryDataMapper.convertInclusionType(component.getInclusionType());
        // Old unchanged files are collected only for singleton components whose id is also planned
        // for removal; the check uses the id alone, not the full key.
        if (inclusionType == InclusionType.SINGLETON && context.hasPlannedToRemove(this.componentKey.getId())) {
            collectOldSingletonFiles();
        }
    }

    // Finds the installed component with the same id in the current inventory version and computes
    // its directory under that version's products home. It stores the paths returned by
    // CollectUnchangedFilesAction in the context under the old component's key. Throws
    // IllegalStateException when there is no current version or no such component.
    private void collectOldSingletonFiles() {
        IInventoryVersion current = centralInventory.getCurrentVersion();
        Preconditions.checkState(
                current != null,
                "Current inventory version must not be null if component is marked toRemoved."
        );
        try {
            Path productsHome;
            IComponent component;
            // Metadata reads happen under the inventory monitor, while the file collection below
            // runs outside it.
            synchronized (centralInventory) {
                IInventoryMeta meta = current.getMetadata();
                productsHome = meta.getProductsHome();
                // Matches by id only, so the component found can have a key different from
                // componentKey; its own key is used for the directory and the context entry.
                component = current.getMetadata().componentsStream()
                        .filter(c -> c.getId().equals(componentKey.getId()))
                        .findFirst()
                        .orElseThrow(() -> new IllegalStateException(
                                "Component must be present if component is marked toRemoved."
                        ));
            }
            Path rootDir = InstalledFilesLayout.getComponentDir(
                    productsHome,
                    component.getKey()
            );
            Set<Path> singletonPaths = collectUnchangedFilesAction.apply(
                    current,
                    component,
                    rootDir
            );
            this.context.addOldSingletonFiles(component.getKey(), singletonPaths);
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag, which describeApplyResult checks; no singleton
            // files are stored in this case.
            Thread.currentThread().interrupt();
            logInterruption(e);
        }
    }

    private void markInstalled() {
        // When isInterrupted() reports an interruption, the component is not recorded as installed
        // in the context.
        if (isInterrupted()) {
            return;
        }
        this.context.markInstalled(this.componentKey);
    }

    @Override
    protected void doRollback(IInstallationListener listener) {
        if (!context.isPlannedToInstall(this.componentKey)) {
            return;
        }
        // Null when doApply returned before copying, so this step has nothing to undo.
        if (this.targetDir == null) {
            return;
        }
        this.copyFilesAction.rollback(this.targetDir, createManifestFiles());
    }

    // Builds the manifest from the distribution's declaration of this component. Both lists are
    // recomputed on every call, and each path is mapped through JarExtractor.dataPath and
    // collected into a set, so duplicate declarations collapse. Executable files are the subset
    // flagged isExecutable.
    private CopyFilesAction.IManifestFiles createManifestFiles() {
        DistroComponentInfo component = this.distroDataService.getProduct(this.productKey)
                .getComponent(this.componentKey);
        return new CopyFilesAction.IManifestFiles() {
            @Override
            public Collection<String> getAllFiles() {
                return component.getFiles().stream()
                        .map(FileInfo::getPath)
                        .map(JarExtractor::dataPath)
                        .collect(Collectors.toSet());
            }

            @Override
            public Collection<String> getExecutableFiles() {
                return component.getFiles().stream()
                        .filter(FileInfo::isExecutable)
                        .map(FileInfo::getPath)
                        .map(JarExtractor::dataPath)
                        .collect(Collectors.toSet());
            }
        };
    }
}
