/*
 * Deletes a product's or component's recorded shortcuts, but only those that the current inventory
 * version no longer lists. It works in two passes over the container. The first pass runs while
 * holding the central inventory monitor. It resolves each shortcut's relative path with the
 * parameters resolver, checks it against the current version, and collects the missing ones as
 * (known folder, relative path) pairs. The second pass runs outside the lock and deletes every
 * shortcut whose pair is in that set. The nested value class supplies the equality that the set
 * lookup needs.
 */
package com._1c.installer.logic.impl.session.install.plan.steps.actions;

import com._1c.installer.logic.impl.session.gate.host.ShortcutService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.session.IParametersResolver;
import com._1c.packaging.inventory.IInstalledShortcutsContainer;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class DeleteShortcutsAction
{
    @Inject
    private CentralInventory centralInventory;
    @Inject
    private IInventoryOperations inventoryOperations;
    @Inject
    private ShortcutService shortcutService;
    @Inject
    private IParametersResolver resolver;

    public void apply(
        IInstalledShortcutsContainer shortcutsContainer,
        @Nullable ProductKey productKey,
        @Nullable ComponentKey componentKey)
    {
        // At least one key must be given, otherwise IllegalArgumentException is thrown; both are
        // also passed on to the resolver and the shortcut service.
        Preconditions.checkArgument(
            productKey != null || componentKey != null,
            "shortcuts must be related to product or component");

        // An empty container returns before the monitor is taken.
        if (!shortcutsContainer.hasShortcuts())
        {
            return;
        }

        Set<ShortcutInfo> shortcutsToRemove;
        // The existence checks read the central inventory's current version, so they run while
        // holding its monitor; the deletions afterwards do not.
        synchronized (centralInventory)
        {
            shortcutsToRemove = findNonExistingShortcuts(shortcutsContainer, productKey, componentKey);
        }

        shortcutsContainer.forEachShortcut((knownFolderName, relativePath) -> {
            // The set is keyed by the unresolved relative path, so a fresh instance with the same
            // folder and path matches by value.
            if (shortcutsToRemove.contains(new ShortcutInfo(knownFolderName, relativePath)))
            {
                shortcutService.delete(knownFolderName, relativePath, productKey, componentKey);
            }
        });
    }

    private Set<ShortcutInfo> findNonExistingShortcuts(
        IInstalledShortcutsContainer shortcutsContainer,
        @Nullable ProductKey productKey,
        @Nullable ComponentKey componentKey)
    {
        Set<ShortcutInfo> nonExisting = new HashSet<>();
        shortcutsContainer.forEachShortcut((knownFolderName, relativePath) -> {
            // The existence check uses the resolved path, but the unresolved one is stored. A null
            // or empty resolution throws IllegalStateException, which aborts apply before any
            // shortcut is deleted.
            String resolvedPath = resolver.resolve(productKey, componentKey, relativePath);
            Preconditions.checkState(!Strings.isNullOrEmpty(resolvedPath), "resolved path must not be null");

            if (!isShortcutExistInCurrentVersion(knownFolderName, resolvedPath))
            {
                nonExisting.add(new ShortcutInfo(knownFolderName, relativePath));
            }
        });
        return nonExisting;
    }

    /**
     * With no current version, every shortcut counts as non-existing, so all recorded shortcuts
     * are deleted.
     */
    private boolean isShortcutExistInCurrentVersion(String knownFolderName, String resolvedPath)
    {
        IInventoryVersion currentVersion = centralInventory.getCurrentVersion();
        if (currentVersion == null)
        {
            return false;
        }
        return inventoryOperations.isShortcutExist(currentVersion, knownFolderName, resolvedPath);
    }

    /**
     * Value key for one shortcut; equals and hashCode both use the folder name and the relative
     * path, as the HashSet lookup requires.
     */
    private final class ShortcutInfo
    {
        private final String knownFolderName;
        private final String relativePath;

        ShortcutInfo(String knownFolderName, String relativePath)
        {
            this.knownFolderName = knownFolderName;
            this.relativePath = relativePath;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            // Exact class comparison, so only another ShortcutInfo can be equal.
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }
            ShortcutInfo that = (ShortcutInfo)o;
            return Objects.equals(knownFolderName, that.knownFolderName) && Objects.equals(relativePath,
                that.relativePath);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(knownFolderName, relativePath);
        }
    }
}
