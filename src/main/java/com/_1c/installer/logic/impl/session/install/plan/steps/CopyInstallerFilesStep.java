/*
 * Copies the installer component's files from its distribution archive into the installer
 * component's directory under the inventory's editing products home. doApply takes the installer's
 * component key from the distribution info and resolves the target directory while holding the
 * central inventory's monitor. It then calls the three-argument CopyFilesAction.apply, so no
 * progress tracker or suspension routine is involved. Unlike the component and product steps, it
 * copies without checking the current inventory. doRollback passes the stored target directory and
 * the same manifest to CopyFilesAction.rollback.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.distro.service.DistroLayout;
import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.CopyFilesAction;
import com._1c.installer.logic.impl.session.install.plan.steps.arc.JarExtractor;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.model.distro.distro.InstallerComponent;
import com._1c.installer.model.distro.file.FileInfo;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ComponentKey;

import java.nio.file.Path;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * This class represents the wrapper around {@link CopyFilesAction} that handles copying all files of installer component
 * declared in distribution to inventory archive directory.
 *
 * <h5>Instructions</h5>
 * <ol>
 *     <li>Determine destination directory for installer component files from corresponding inventory directory and
 *     installer component key</li>
 *     <li>Determine source of installer component files basing on installer component key and data service</li>
 *     <li>Use {@link CopyFilesAction#apply(Path, Path, CopyFilesAction.IManifestFiles)} to copy files to destination
 *     directory with manifest retrieved from distribution data service</li>
 * </ol>
 */
@SuppressWarnings({"PMD.CouplingBetweenObjects", "PMD.ExcessiveImports"}) // Class uses some centric classes of inventory
class CopyInstallerFilesStep extends AbstractStep {
    private final CentralInventory centralInventory;
    private final IInventoryOperations inventoryOperations;
    private final IDistroDataService distroDataService;
    private final CopyFilesAction copyFilesAction;
    // Set by doApply before copying and used by doRollback as the directory to undo.
    private volatile Path targetDir;

    CopyInstallerFilesStep(
            CentralInventory centralInventory,
            IInventoryOperations inventoryOperations,
            IDistroDataService distroDataService,
            CopyFilesAction copyFilesAction
    ) {
        super(IMessagesList.Messages.copyInstallerFilesStepDescription(), true);
        this.centralInventory = centralInventory;
        this.inventoryOperations = inventoryOperations;
        this.distroDataService = distroDataService;
        this.copyFilesAction = copyFilesAction;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(IMessagesList.Messages.copyInstallerFilesStepStarted());
    }

    @Override
    protected void describeApplyResult() {
        // Chooses the interrupted or completed text from the current thread's interrupt flag.
        if (Thread.currentThread().isInterrupted()) {
            setApplyStatusDescription(IMessagesList.Messages.copyInstallerFilesStepInterrupted());
        } else {
            setApplyStatusDescription(IMessagesList.Messages.copyInstallerFilesStepCompleted());
        }
    }

    @Override
    protected void describeApplyFailure(Throwable t) {
        setApplyStatusDescription(IMessagesList.Messages.copyInstallerFilesStepFailed());
    }

    @Override
    protected void describeRollback() {
        // Each rollback text is the apply phase description, a space, then the rollback message.
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " "
                + IMessagesList.Messages.copyInstallerFilesStepRollback());
    }

    @Override
    protected void describeRollbackResult() {
        if (Thread.currentThread().isInterrupted()) {
            setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " "
                    + IMessagesList.Messages.copyInstallerFilesStepRollbackInterrupted());
        } else {
            setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " "
                    + IMessagesList.Messages.copyInstallerFilesStepRollbackCompleted());
        }
    }

    @Override
    protected void describeRollbackFailure(Throwable t) {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " "
                + IMessagesList.Messages.copyInstallerFilesStepRollbackFailed());
    }

    @Override
    protected void doApply(IInstallationListener listener) {
        // Determine component files destination directory
        ComponentKey installerKey = distroDataService.getDistroInfo().getInstaller().getComponentKey();
        Path currentProductsHome;
        // Only the products-home lookup needs the inventory monitor; the installer files go to the
        // editing products home whatever the current inventory already contains.
        synchronized (centralInventory) {
            currentProductsHome = this.inventoryOperations.getEditingProductsHome(this.centralInventory);
        }
        this.targetDir = InstalledFilesLayout
                .getComponentDir(currentProductsHome, installerKey);
        Path carFile = DistroLayout.getComponentArchiveLocation(this.distroDataService.getDarPath(), installerKey);
        // The return value is ignored here, because this class overrides no getWeight and passes
        // no progress tracker.
        this.copyFilesAction.apply(
                carFile,
                this.targetDir,
                createManifestFiles()
        );
    }

    @Override
    protected void doRollback(IInstallationListener listener) {
        // Undoes the copy in the directory recorded by doApply, using a freshly built manifest of
        // the same installer files.
        this.copyFilesAction.rollback(this.targetDir, createManifestFiles());
    }

    // Builds the manifest of the installer files from the distribution info. Each declared path
    // goes through JarExtractor.dataPath into a set, recomputed on every call, and executables are
    // those flagged isExecutable.
    private CopyFilesAction.IManifestFiles createManifestFiles() {
        InstallerComponent installer = this.distroDataService.getDistroInfo().getInstaller();
        return new CopyFilesAction.IManifestFiles() {
            @Override
            public Collection<String> getAllFiles() {
                return installer.getFiles().stream()
                        .map(FileInfo::getPath)
                        .map(JarExtractor::dataPath)
                        .collect(Collectors.toSet());
            }

            @Override
            public Collection<String> getExecutableFiles() {
                return installer.getFiles().stream()
                        .filter(FileInfo::isExecutable)
                        .map(FileInfo::getPath)
                        .map(JarExtractor::dataPath)
                        .collect(Collectors.toSet());
            }
        };
    }
}
