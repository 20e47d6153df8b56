/*
 * Unregisters a product's or component's recorded macOS application bundles, but only those that
 * the current inventory version no longer lists. The first pass runs while holding the central
 * inventory monitor. It checks each recorded bundle path against the current version and collects
 * the missing ones. The second pass runs after the lock is released and unregisters every bundle
 * whose path is in that set. The nested value class gives path-based equality for the set lookup.
 */
package com._1c.installer.logic.impl.session.install.plan.steps.actions;

import com._1c.installer.logic.impl.session.gate.host.MacosApplicationService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.packaging.inventory.IInstalledMacosApplicationsContainer;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class UnregisterMacosApplicationsAction
{
    @Inject
    private CentralInventory centralInventory;
    @Inject
    private IInventoryOperations inventoryOperations;
    @Inject
    private MacosApplicationService macosApplicationService;

    public void apply(
        IInstalledMacosApplicationsContainer macosAppsContainer,
        @Nullable ProductKey productKey,
        @Nullable ComponentKey componentKey,
        Path containerRootPath)
    {
        // At least one key is required, otherwise IllegalArgumentException is thrown; both keys go
        // on to the unregister call.
        Preconditions.checkArgument(
            productKey != null || componentKey != null,
            "macOS application bundles must be related to product or component");

        // An empty container returns before the monitor is taken.
        if (!macosAppsContainer.hasMacosApplications())
        {
            return;
        }

        Set<MacosAppInfo> macosAppsToRemove;
        // The lookups against the current version run while holding the monitor; unregistering
        // happens after it is released.
        synchronized (centralInventory)
        {
            macosAppsToRemove = findNonExistingMacosApps(macosAppsContainer);
        }

        macosAppsContainer.forEachMacosApplication(path -> {
            // Membership is by path value, so a new wrapper for the same path matches.
            if (macosAppsToRemove.contains(new MacosAppInfo(path)))
            {
                macosApplicationService.unregister(path, productKey, componentKey, containerRootPath);
            }
        });
    }

    private Set<MacosAppInfo> findNonExistingMacosApps(IInstalledMacosApplicationsContainer macosAppsContainer)
    {
        Set<MacosAppInfo> nonExisting = new HashSet<>();
        macosAppsContainer.forEachMacosApplication(path -> {
            if (!isMacosAppExistInCurrentVersion(path))
            {
                nonExisting.add(new MacosAppInfo(path));
            }
        });
        return nonExisting;
    }

    /**
     * With no current version, every recorded bundle counts as missing and is unregistered.
     */
    private boolean isMacosAppExistInCurrentVersion(String path)
    {
        IInventoryVersion currentVersion = centralInventory.getCurrentVersion();
        if (currentVersion == null)
        {
            return false;
        }
        return inventoryOperations.isMacosApplicationExist(currentVersion, path);
    }

    /**
     * Path wrapper whose equals and hashCode both use only the path, as the HashSet lookup
     * requires.
     */
    private final class MacosAppInfo
    {
        private final String path;

        MacosAppInfo(String path)
        {
            this.path = path;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            // Exact class comparison, so only another MacosAppInfo can be equal.
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }
            MacosAppInfo that = (MacosAppInfo) o;
            return Objects.equals(path, that.path);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(path);
        }
    }
}
