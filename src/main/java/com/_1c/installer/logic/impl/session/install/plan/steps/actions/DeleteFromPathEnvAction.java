/*
 * Removes a component's declared directories from the system PATH and remembers which removals
 * took effect, so that rollback can add them back. apply reads the component's relative paths from
 * the inventory metadata while holding the central inventory monitor. It then resolves each path
 * under the component's directory in the products home and removes it from PATH outside the lock.
 * The deletedPaths list is instance state that accumulates across apply calls. rollback re-adds
 * every entry in it.
 */
package com._1c.installer.logic.impl.session.install.plan.steps.actions;

import com._1c.chassis.os.path.IPathManagement;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ComponentKey;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteFromPathEnvAction
{
    private Logger logger = LoggerFactory.getLogger(getClass());
    @Inject
    private CentralInventory centralInventory;
    @Inject
    private IPathManagement pathManagement;
    /**
     * Holds only the directories for which remove returned true; rollback iterates exactly these.
     */
    private List<Path> deletedPaths = new ArrayList<>();

    public void apply(IInventoryVersion version, ComponentKey componentKey)
    {
        // A null version fails here with IllegalStateException before any lock is taken.
        Preconditions.checkState(version != null, "There is no editing inventory version");

        Path productsHome;
        List<Path> paths;

        synchronized (centralInventory)
        {
            version.loadComponentAttributesUninterruptibly();
            productsHome = version.getMetadataUninterruptibly().getProductsHome();
            // The installer's own component is read through getInstallerComponent rather than from
            // the component stream, so its id is matched explicitly.
            if ("1c-enterprise-installer".equals(componentKey.getId()))
            {
                Optional<IInstallerComponent> componentOpt =
                    version.getMetadataUninterruptibly().getInstallerComponent();
                Preconditions.checkState(
                    componentOpt.isPresent(),
                    "Component must exist in inventory, id: %s",
                    componentKey);
                paths = componentOpt.get().getPaths();
            }
            else
            {
                Optional<IComponent> componentOpt = version
                    .getMetadataUninterruptibly()
                    .componentsStream()
                    .filter(c -> c.getKey().equals(componentKey))
                    .findAny();
                // A component missing from the metadata throws IllegalStateException, and PATH is
                // left untouched.
                Preconditions.checkState(
                    componentOpt.isPresent(),
                    "Component must exist in inventory, id: %s",
                    componentKey);
                paths = componentOpt.get().getPaths();
            }
        }

        Path componentDir = InstalledFilesLayout.getComponentDir(productsHome, componentKey);

        for (Path path: paths)
        {
            // The component-relative entry is appended as a string to the component directory; for
            // example, a path "bin" becomes componentDir/bin.
            Path targetDir = Paths.get(componentDir.toString(), path.toString());
            // Only successful removals are recorded, so rollback never adds a directory that was
            // not removed by this action.
            if (pathManagement.remove(targetDir, IPathManagement.PathType.SYSTEM, s -> logger.info(s)))
            {
                deletedPaths.add(targetDir);
            }
        }
    }

    public void rollback()
    {
        for (Path deletedPath: deletedPaths)
        {
            try
            {
                pathManagement.add(deletedPath, IPathManagement.PathType.SYSTEM, s -> logger.info(s));
            }
            catch (Exception ex)
            {
                logger.debug(ex.getMessage(), ex);
                logger.info(
                    IMessagesList.Messages.cannotAppendPathToPath(
                        deletedPath.toString(),
                        ex.getMessage()));
            }
        }
    }
}
