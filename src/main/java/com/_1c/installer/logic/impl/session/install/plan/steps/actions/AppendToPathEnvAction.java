/*
 * Adds a component's environment path directories to the system PATH. It records the entries it
 * added so that rollback removes only those. apply reads the editing products home under the
 * centralInventory lock. It gets the component info from the distro data service and resolves each
 * manifest env path under the component's directory. rollback tries every recorded path, logs any
 * failure and continues with the rest.
 */
package com._1c.installer.logic.impl.session.install.plan.steps.actions;

import com._1c.chassis.os.path.IPathManagement;
import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.distro.service.ManifestPaths;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.model.distro.component.ComponentInfo;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppendToPathEnvAction {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Inject
    private CentralInventory centralInventory;

    @Inject
    private IInventoryOperations inventoryOperations;

    @Inject
    private IPathManagement pathManagement;

    @Inject
    private IDistroDataService distroDataService;

    /**
     * Only entries that pathManagement reported as added go into this list. It accumulates across
     * apply calls on the same instance, and rollback reads it.
     */
    private volatile List<Path> addedPaths = new ArrayList<>(2);

    public void apply(@Nullable ProductKey productKey, ComponentKey componentKey) {
        Path currentProductsHome;
        synchronized (centralInventory) {
            currentProductsHome = inventoryOperations.getEditingProductsHome(centralInventory);
        }

        // A null productKey selects the distro's installer component instead of a product
        // component.
        ComponentInfo componentInfo = (productKey != null) ?
                distroDataService.getProduct(productKey).getComponent(componentKey) :
                distroDataService.getDistroInfo().getInstaller();

        if (productKey == null) {
            // Without a product, the given key must match the installer key, otherwise
            // IllegalArgumentException is thrown.
            Preconditions.checkArgument(componentInfo.getComponentKey().equals(componentKey),
                "productKey is not set and given component key (%s) does not " +
                        "match installer key in distro (%s)",
                componentKey, componentInfo.getComponentKey());
        }

        for (String manifestPath : componentInfo.getEnvPaths()) {
            Path componentDir = InstalledFilesLayout.getComponentDir(currentProductsHome, componentKey);
            // A manifest path is turned into a relative path and resolved under the component
            // directory in the editing products home.
            Path targetDir = componentDir.resolve(ManifestPaths.toRelativePath(manifestPath));
            // A false result is not recorded, so rollback never removes a PATH entry that this
            // call did not add.
            if (pathManagement.add(targetDir, IPathManagement.PathType.SYSTEM, s -> logger.info(s))) {
                addedPaths.add(targetDir);
            }
        }
    }

    public void rollback( ) {
        for (Path path : addedPaths) {
            // Each removal is guarded on its own, so one failure does not stop the remaining paths
            // from being removed.
            try {
                pathManagement.remove(path, IPathManagement.PathType.SYSTEM, s -> logger.info(s));
            } catch (Exception ex) {
                logger.debug(ex.getMessage(), ex); //Logging full stacktrace to debug
                logger.info(IMessagesList.Messages.cannotRemovePathFromPath(path.toString(), ex.getMessage()));
            }
        }
    }
}
