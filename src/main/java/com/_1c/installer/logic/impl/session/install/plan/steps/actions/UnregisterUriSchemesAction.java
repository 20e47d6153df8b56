/*
 * Deletes a product's or component's recorded URI schemes, but only those that the current
 * inventory version no longer lists. The first pass runs while holding the central inventory
 * monitor. It checks each recorded protocol against the current version and collects the missing
 * ones. The second pass runs after the lock is released and deletes each protocol found in that
 * set. The nested value class gives protocol-based equality for the lookup.
 */
package com._1c.installer.logic.impl.session.install.plan.steps.actions;

import com._1c.installer.logic.impl.session.gate.host.UriSchemeService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.packaging.inventory.IInstalledUriSchemesContainer;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class UnregisterUriSchemesAction
{
    @Inject
    private CentralInventory centralInventory;
    @Inject
    private IInventoryOperations inventoryOperations;
    @Inject
    private UriSchemeService uriSchemeService;

    public void apply(
        IInstalledUriSchemesContainer schemesContainer,
        @Nullable ProductKey productKey,
        @Nullable ComponentKey componentKey)
    {
        // At least one key is required, otherwise IllegalArgumentException is thrown; the keys are
        // not used after this check.
        Preconditions.checkArgument(
            productKey != null || componentKey != null,
            "schemes must be related to product or component");

        // An empty container returns before the monitor is taken.
        if (!schemesContainer.hasUriSchemes())
        {
            return;
        }

        Set<SchemeInfo> schemesToRemove;
        // The current-version lookups run while holding the monitor; the deletions happen after it
        // is released.
        synchronized (centralInventory)
        {
            schemesToRemove = findNonExistingSchemes(schemesContainer);
        }

        schemesContainer.forEachUriScheme(protocol -> {
            // A protocol recorded twice is deleted once per occurrence, because the set only
            // answers membership.
            if (schemesToRemove.contains(new SchemeInfo(protocol)))
            {
                uriSchemeService.delete(protocol);
            }
        });
    }

    private Set<SchemeInfo> findNonExistingSchemes(IInstalledUriSchemesContainer schemesContainer)
    {
        Set<SchemeInfo> nonExisting = new HashSet<>();
        schemesContainer.forEachUriScheme(protocol -> {
            if (!isSchemeExistInCurrentVersion(protocol))
            {
                nonExisting.add(new SchemeInfo(protocol));
            }
        });
        return nonExisting;
    }

    /**
     * With no current version, every recorded protocol counts as missing and is deleted.
     */
    private boolean isSchemeExistInCurrentVersion(String protocol)
    {
        IInventoryVersion currentVersion = centralInventory.getCurrentVersion();
        if (currentVersion == null)
        {
            return false;
        }
        return inventoryOperations.isUriSchemeExist(currentVersion, protocol);
    }

    /**
     * Protocol wrapper whose equals and hashCode both use only the protocol, as the HashSet lookup
     * requires.
     */
    private final class SchemeInfo
    {
        private final String protocol;

        SchemeInfo(String protocol)
        {
            this.protocol = protocol;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            // Exact class comparison, so only another SchemeInfo can be equal.
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }
            SchemeInfo that = (SchemeInfo) o;
            return Objects.equals(protocol, that.protocol);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(protocol);
        }
    }
}
