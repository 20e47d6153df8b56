/*
 * Installs a component's files by extracting the manifest entries from a jar archive into a target
 * directory and then marking the executable ones. apply returns the weight that the extractor
 * reports. Extraction and attribute changes each return early when the thread is interrupted, so
 * an interrupted apply returns 0 and sets no executable flags. rollback deletes every manifest
 * file under the target directory, together with any parents that become empty, and logs each
 * failure.
 */
package com._1c.installer.logic.impl.session.install.plan.steps.actions;

import com._1c.installer.distro.service.ManifestPaths;
import com._1c.installer.logic.impl.session.gate.host.FileOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.arc.JarExtractor;
import com._1c.installer.logic.impl.session.install.plan.steps.base.InstallationSuspensionRoutine;
import com._1c.installer.logic.impl.session.install.plan.steps.base.ProgressTracker;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Collection;
import java.util.jar.JarFile;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyFilesAction {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Inject
    private JarExtractor jarExtractor;

    @Inject
    private FileOperations fileOperations;

    /**
     * This overload runs without progress weight, progress tracker or suspension routine.
     */
    public double apply(Path jarFile, Path targetDir, IManifestFiles manifestFiles) {
        return apply(jarFile, targetDir, manifestFiles, null, null, null);
    }

    public double apply(
            Path jarFile,
            Path targetDir,
            IManifestFiles manifestFiles,
            @Nullable BigDecimal mbWeight,
            @Nullable ProgressTracker progressTracker,
            @Nullable InstallationSuspensionRoutine installationSuspensionRoutine
    ) {
        double trackedWeight = extractFiles(
                jarFile,
                manifestFiles.getAllFiles(),
                targetDir,
                mbWeight,
                progressTracker,
                installationSuspensionRoutine
        );
        // This runs after extraction, so the executable files exist on disk when their attributes
        // are set.
        changeFileAttributes(manifestFiles.getExecutableFiles(), targetDir);
        return trackedWeight;
    }

    private double extractFiles(
            Path jarFile,
            Collection<String> componentFiles,
            Path targetDir,
            @Nullable BigDecimal mbWeight,
            @Nullable ProgressTracker progressTracker,
            @Nullable InstallationSuspensionRoutine installationSuspensionRoutine
    ) {
        // isInterrupted does not clear the flag, so later steps still see the interrupt. The
        // archive is not opened.
        if (Thread.currentThread().isInterrupted()) {
            return 0;
        }
        // The archive is closed by try-with-resources. An IOException is rethrown unchecked, so
        // callers need not declare it.
        try (JarFile archive = new JarFile(jarFile.toFile())) {
            return jarExtractor.extractDataFiles(
                    archive,
                    componentFiles,
                    targetDir,
                    mbWeight,
                    progressTracker,
                    installationSuspensionRoutine
            );
        } catch (IOException ex) {
            throw new UncheckedIOException(IMessagesList.Messages.ioException(), ex);
        }
    }

    private void changeFileAttributes(Collection<String> executableFiles, Path targetDir) {
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        // Manifest names are resolved against the target directory as relative paths and passed as
        // a lazy iterator.
        fileOperations.setExecutable(
                executableFiles.stream().map(f -> targetDir.resolve(ManifestPaths.toRelativePath(f))).iterator()
        );
    }

    /**
     * Deletes all files from manifest which exist in {@code targetDir}
     */
    public void rollback(Path targetDir, IManifestFiles manifestFiles) {
        Collection<String> allFiles = manifestFiles.getAllFiles();

        if (allFiles.isEmpty()) {
            return;
        }

        for (String file : allFiles) {
            Path targetFile = targetDir.resolve(ManifestPaths.toRelativePath(file));
            try {
                // A failed deletion is logged and the loop goes on, so the remaining files are
                // still removed. The message is shown at info level only when it is not empty.
                fileOperations.deleteWithEmptyParents(targetFile);
            } catch (IOException ex) {
                logger.trace("IO error.", ex);
                if (!Strings.isNullOrEmpty(ex.getMessage())) {
                    logger.info(ex.getMessage());
                }
            }
        }
    }

    /**
     * Supplies the manifest file names: all of them for extraction and deletion, and the
     * executable ones for setting attributes.
     */
    public interface IManifestFiles {

        Collection<String> getAllFiles();

        Collection<String> getExecutableFiles();
    }
}
