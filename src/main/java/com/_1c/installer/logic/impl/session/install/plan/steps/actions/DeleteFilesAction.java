/*
 * Deletes the files recorded in an installed-files snapshot under a root directory, then prunes
 * empty directories and reports how much progress weight it added. The snapshot is walked once to
 * collect the paths to delete. Modifiable entries are queued only if the file exists and its
 * current digest equals the recorded SHA-1; non-modifiable entries are queued without any check.
 * The queued files are then deleted one by one. A failed deletion is logged and does not stop the
 * loop.
 */
package com._1c.installer.logic.impl.session.install.plan.steps.actions;

import com._1c.chassis.gears.digest.FileDigester;
import com._1c.chassis.gears.io.FileUtil;
import com._1c.installer.logic.impl.session.gate.host.FileOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.base.ProgressTracker;
import com._1c.packaging.inventory.IInstalledFilesContainer;
import com._1c.packaging.inventory.IInventoryVersion;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteFilesAction
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DeleteFilesAction.class);
    /**
     * Used only at the end, to remove directories left empty by the deletions.
     */
    @Inject
    private FileOperations fileOperations;

    /** Returns the total progress weight added while deleting files. */
    public double apply(IInventoryVersion inventoryVersion, IInstalledFilesContainer filesContainer, Path rootDir)
    {
        // With zero weight and no tracker, fileWeight stays 0, so this overload never reports
        // progress and always returns 0.0.
        return apply(inventoryVersion, filesContainer, rootDir, 0.0, null);
    }

    /** Returns the total progress weight added while deleting files. */
    public double apply(
        IInventoryVersion inventoryVersion,
        IInstalledFilesContainer filesContainer,
        Path rootDir,
        double operationWeight,
        @Nullable ProgressTracker progressTracker)
    {
        inventoryVersion.loadComponentSnapshotsUninterruptibly();
        inventoryVersion.loadProductSnapshotsUninterruptibly();

        ArrayList<Path> filesToDelete = new ArrayList<>();
        FileDigester fd = new FileDigester();
        // Paths are collected before anything is deleted, so the per-file weight can be computed
        // from the final count.
        filesContainer.snapshotActionUninterruptibly((fr, ifm) -> {
            // Each recorded relative path is resolved against rootDir and normalized, so any `..`
            // segments are collapsed before the existence and digest checks.
            Path f = rootDir.resolve(fr).toAbsolutePath().normalize();
            // A modifiable file that no longer exists is skipped without a log entry, since there
            // is nothing to delete.
            if (ifm.isModifiable())
            {
                if (Files.exists(f))
                {
                    try
                    {
                        String digest = fd.digestFileUninterruptibly(f);
                        // A digest mismatch means the file was edited after installation, so it is
                        // kept and only logged.
                        if (digest.equals(ifm.getSha1()))
                        {
                            filesToDelete.add(f);
                        }
                        else
                        {
                            LOGGER.info(IMessagesList.Messages.fileChanged(f.toString()));
                        }
                    }
                    catch (IOException e)
                    {
                        // If the digest cannot be computed, the file is treated as possibly
                        // changed and left in place.
                        LOGGER.warn(IMessagesList.Messages.failedToCalculateDigest(f.toString()), e);
                    }
                }
            }
            else
            {
                filesToDelete.add(f);
            }
        });
        double totalWeight = 0.0;
        double fileWeight;
        if (progressTracker != null && filesToDelete.size() > 0)
        {
            // The weight is split evenly and rounded down to 10 decimal places, so the sum never
            // exceeds operationWeight. For example, 1.0 over 3 files gives 0.3333333333 each,
            // totalling about 0.9999999999.
            fileWeight = BigDecimal.valueOf(operationWeight)
                .divide(BigDecimal.valueOf(filesToDelete.size()), 10, RoundingMode.DOWN)
                .doubleValue();
        }
        else
        {
            // No tracker or an empty list means no weight; the empty check also keeps the division
            // by zero from ever running.
            fileWeight = 0.0;
        }

        for (Path p : filesToDelete)
        {
            try
            {
                FileUtil.delete(p, 50, 50L, TimeUnit.MILLISECONDS);
                LOGGER.info(IMessagesList.Messages.fileDeleted(p.toString()));
            }
            catch (IOException e)
            {
                // The failure is logged and the loop goes on to the next file.
                LOGGER.warn(IMessagesList.Messages.cannotDeleteFile(p.toString()), e);
            }
            // Weight is added for every queued file, even one whose deletion failed, so progress
            // still advances. A weight that rounds down to 0 (e.g. 1e-11 over 2 files) adds
            // nothing.
            if (progressTracker != null && fileWeight > 0)
            {
                progressTracker.addProgressWeight(fileWeight);
                totalWeight += fileWeight;
            }
        }

        // Runs after all file deletions so that directories they emptied can be removed. Each
        // directory's outcome is only logged through the callbacks.
        fileOperations.deleteEmptyDirectories(
            rootDir,
            path -> LOGGER.debug("Directory deleted: {}", path),
            (path, exception) -> LOGGER.warn(IMessagesList.Messages.cannotDeleteDirectory(path.toString()), exception),
            path -> LOGGER.debug("Directory contains files: {}", path));

        // The sum of the weights actually reported to the tracker; 0.0 when nothing was reported.
        return totalWeight;
    }
}
