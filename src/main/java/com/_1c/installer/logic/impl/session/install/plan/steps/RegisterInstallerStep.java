/*
 * Records the installer itself in the inventory version being edited: its component entry,
 * environment paths, shortcuts and file metadata, all read from the installer section of the
 * distro description. doApply does all of this while holding the centralInventory monitor. It
 * needs an editing version created by an earlier step, and it refuses to run if any installer
 * component is already registered. The describe methods only pick status messages, and rollback
 * goes straight to the base step.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.model.distro.distro.InstallerComponent;
import com._1c.installer.model.distro.file.FileInfo;
import com._1c.installer.model.distro.shortcut.ShortcutInfo;
import com._1c.packaging.inventory.FileType;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IMutableInstallerComponent;
import com._1c.packaging.inventory.IMutableInventoryMeta;
import com._1c.packaging.inventory.IMutableInventoryVersion;
import com._1c.packaging.model.shared.ComponentKey;
import com.google.common.base.Preconditions;

import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Register installer files, paths, shortcuts
 */
class RegisterInstallerStep extends AbstractStep {

    /**
     * Shared inventory object; its monitor serializes every read and write of the editing version
     * in this step.
     */
    private final CentralInventory centralInventory;
    private final IDistroDataService distroDataService;

    RegisterInstallerStep(CentralInventory centralInventory, IDistroDataService distroDataService) {
        super(IMessagesList.Messages.registerInstallerStepDescription(), true);
        this.centralInventory = centralInventory;
        this.distroDataService = distroDataService;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(IMessagesList.Messages.registerInstallerStep());
    }

    @Override
    protected void describeApplyResult() {
        // Uses the base step's isInterrupted() rather than the thread flag that the sibling URI
        // and macOS steps query.
        if (isInterrupted()) {
            setApplyStatusDescription(IMessagesList.Messages.registerInstallerStepInterrupted());
        } else {
            setApplyStatusDescription(IMessagesList.Messages.registerInstallerStepCompleted());
        }
    }

    @Override
    protected void describeApplyFailure(Throwable e) {
        // An InterruptedException is reported as an interruption, not as a failure, so it gets the
        // same text as an interrupted run.
        if (e instanceof InterruptedException) {
            setApplyStatusDescription(IMessagesList.Messages.registerInstallerStepInterrupted());
        } else {
            setApplyStatusDescription(IMessagesList.Messages.registerInstallerStepFailed());
        }
    }

    @Override
    protected void describeRollbackResult() {
        // The rollback text starts with the apply phase description and a space, so the apply
        // phase reached is kept as a prefix.
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.registerInstallerStepRolledback());
    }

    @Override
    protected void doApply(IInstallationListener listener) {
        synchronized (centralInventory) {
            // Null means no version is open for editing; checkState then throws
            // IllegalStateException with the message below.
            IMutableInventoryVersion editingVersion = centralInventory.getEditingVersion();
            Preconditions.checkState(editingVersion != null,
                    "There is no editing version in an inventory.Steps were planned incorrectly or CreateInventoryVersionStep failed.");

            IMutableInventoryMeta mutableMetadata = editingVersion.getMutableMetadata();
            // An installer component already present, whatever its key, stops the step with
            // IllegalStateException before anything is written, so a second installer is never
            // added to this version.
            Optional<IInstallerComponent> installerComponentOpt = mutableMetadata.view().getInstallerComponent();
            if (installerComponentOpt.isPresent()) {
                String msg = "Cannot install installer since " + installerComponentOpt.get().getKey() + " is installed";
                throw new IllegalStateException(msg);
            }

            InstallerComponent componentManifest = distroDataService.getDistroInfo().getInstaller();

            ComponentKey installerKey = componentManifest.getComponentKey();
            // The entry is keyed by version, OS type and architecture from the distro manifest;
            // given the check above, there is no existing installer entry when this call runs.
            IMutableInstallerComponent component = mutableMetadata.installInstallerComponentIfAbsent(installerKey.getVersion(), installerKey.getOsType(), installerKey.getArchitecture());

            // Each environment path string becomes a Path via Paths.get; a string that is not a
            // valid path makes Paths.get throw InvalidPathException, ending the step after the
            // component entry was already added.
            component.setPaths(componentManifest
                .getEnvPaths()
                .stream()
                .map(Paths::get)
                .collect(Collectors.toList()));

            registerShortcuts(component);

            // Each manifest file is recorded with its path, SHA-1 and modifiable flag; an
            // executable file maps to FileType.EXECUTABLE and any other file to NONEXECUTABLE.
            for (FileInfo componentFile : componentManifest.getFiles()) {
                FileType type = componentFile.isExecutable() ? FileType.EXECUTABLE : FileType.NONEXECUTABLE;
                component.addFileMeta(componentFile.getPath(), componentFile.getSha1(), type, componentFile.isModifiable());
            }
        }
    }

    @Override
    protected void doRollback(IInstallationListener listener) {
        super.doRollback(listener);
    }

    /**
     * Reads the shortcut list from the distro info again rather than from the manifest doApply
     * holds, and records each shortcut under the name of its known-folder enum constant together
     * with its path; an empty list adds nothing.
     */
    private void registerShortcuts(IMutableInstallerComponent component) {
        List<ShortcutInfo> shortcuts = distroDataService.getDistroInfo().getInstaller().getShortcuts();
        if (shortcuts.isEmpty()) return;
        shortcuts.forEach(si -> component.addShortcutFileMeta(si.getKnownFolder().name(), si.getPath()));
    }
}
