package com._1c.installer.logic.impl.session.install.plan.steps.actions;

import com._1c.chassis.gears.digest.FileDigester;
import com._1c.packaging.inventory.IInstalledFilesContainer;
import com._1c.packaging.inventory.IInventoryVersion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes hashes of files on disk and returns
 * collection of files which should be deleted.
 */
public class CollectUnchangedFilesAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeleteFilesAction.class);

    /**
     * Returns a set of paths which hashes are equal to hash of corresponding files from stored snapshot.
     * Modifiable paths that do not exist on disk will be ignored. Non-modifiable paths are considered unchanged
     */
    public Set<Path> apply(
            IInventoryVersion inventoryVersion,
            IInstalledFilesContainer filesContainer,
            Path rootDir
    ) throws InterruptedException {
        Set<Path> unchangedPaths = new HashSet<>();

        // Both snapshot sets are loaded before the container's entries are walked below.
        inventoryVersion.loadComponentSnapshots();
        inventoryVersion.loadProductSnapshots();

        FileDigester digester = new FileDigester();
        filesContainer.snapshotAction((pathName, meta) -> {
            // Thread.interrupted() clears the flag. The interrupt is turned into
            // InterruptedException, which ends the walk and the whole call.
            if (Thread.interrupted()) {
                throw new InterruptedException(IMessagesList.Messages.collectUnchangedFilesInterrupted());
            }
            // Paths are made absolute and normalized, so "bin/../lib/a" under /opt/x becomes
            // /opt/x/lib/a in the result set.
            Path file = rootDir.resolve(pathName)
                    .toAbsolutePath()
                    .normalize();

            // A modifiable file is kept only if it exists and its digest equals the stored SHA-1.
            // Missing, edited or unreadable files are left out, so they are not deleted.
            if (meta.isModifiable()) {
                if (Files.exists(file)) {
                    try {
                        String digest = digester.digestFile(file);
                        if (digest.equals(meta.getSha1())) {
                            unchangedPaths.add(file);
                            LOGGER.debug("Saved for deletion: {}", file.toString());
                        } else {
                            LOGGER.debug(IMessagesList.Messages.fileChanged(file.toString()));
                        }
                    } catch (IOException e) {
                        LOGGER.warn(IMessagesList.Messages.cannotDigestFile(file.toString()), e);
                    }
                }
            } else {
                // Non-modifiable entries are included without checking that the file exists or
                // hashing it.
                unchangedPaths.add(file);
            }
        });

        return unchangedPaths;
    }

}
