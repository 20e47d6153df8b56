/*
 * Unregisters the ring modules of a component from the previous inventory version that the current
 * version no longer provides. Under the lock on centralInventory, doApply finds the old component
 * and collects the names of its modules that the current version lacks. After the lock is
 * released, those names go to the registry together with the component key's version and
 * architecture. Rollback does nothing, so modules unregistered here are not registered again if a
 * later step fails.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.ring.support.IRingCommandRegistry;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.RingModuleInfo;
import com._1c.packaging.model.shared.ComponentKey;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Step for ring modules unregistration.
 *
 */
class DeleteRingModulesStep extends AbstractStep
{
    private final CentralInventory centralInventory;
    private final IInventoryOperations inventoryOperations;
    private final IRingCommandRegistry ringCommandRegistry;
    private final ComponentKey componentKey;
    private final String productName;
    private final String componentName;

    /**
     * Ctor.
     *
     * @param centralInventory central inventory
     * @param inventoryOperations provider of inventory- and product-specific operations
     * @param ringCommandRegistry ring command registry
     * @param componentKey component key
     * @param productName product name for status
     * @param componentName component name for status
     */
    DeleteRingModulesStep(
        CentralInventory centralInventory,
        IInventoryOperations inventoryOperations,
        IRingCommandRegistry ringCommandRegistry,
        ComponentKey componentKey,
        String productName,
        String componentName)
    {
        super(IMessagesList.Messages.deleteRingModulesStepDescription(productName, componentName),
            false);
        this.centralInventory = centralInventory;
        this.inventoryOperations = inventoryOperations;
        this.ringCommandRegistry = ringCommandRegistry;
        this.componentKey = componentKey;
        this.productName = productName;
        this.componentName = componentName;
    }

    @Override
    protected void describeApply()
    {
        setApplyStatusDescription(IMessagesList.Messages.deleteRingModulesStep(productName,
            componentName));
    }

    @Override
    protected void describeApplyResult()
    {
        setApplyStatusDescription(IMessagesList.Messages.deleteRingModulesStepCompleted(productName,
            componentName));
    }

    @Override
    protected void describeApplyFailure(Throwable e)
    {
        setApplyStatusDescription(IMessagesList.Messages.deleteRingModulesStepFailed(productName,
            componentName));
    }

    @Override
    public void doApply(IInstallationListener listener)
    {
        Set<String> modulesToRemove;
        synchronized (centralInventory)
        {
            IInventoryVersion oldInventoryVersion = centralInventory.getPreviousVersion();
            // Returns early without touching the registry if there is no previous version or the
            // component was not in it.
            if (oldInventoryVersion == null
                || !oldInventoryVersion.getMetadataUninterruptibly().componentExists(componentKey))
            {
                return;
            }
            // If inventoryOperations cannot find the component, the result is an empty set, and
            // the registry is not called.
            modulesToRemove = inventoryOperations
                .findComponent(oldInventoryVersion, componentKey)
                .map(this::findNonExistingRingModules)
                .orElse(Collections.emptySet());
        }
        // The registry is called only when at least one module is missing from the current
        // version.
        if (!modulesToRemove.isEmpty())
        {
            ringCommandRegistry.unregisterRingModules(componentKey.getVersion(),
                componentKey.getArchitecture(), modulesToRemove);
        }
    }

    @Override
    public void rollback(IInstallationListener listener)
    {
        // No physical changes needed
    }

    /**
     * Collected into a set, so duplicate names are reduced to one. For example, if the old modules
     * are A and B and the current version still has A, the result is {B}.
     */
    private Set<String> findNonExistingRingModules(IComponent oldComponent)
    {
        return oldComponent.getRingModules()
            .stream()
            .filter(module -> !isRingModuleExistInCurrentVersion(oldComponent, module))
            .map(RingModuleInfo::getName)
            .collect(Collectors.toSet());
    }

    /**
     * Called from inside doApply's synchronized block. With no current version, every module
     * counts as missing, so all of the old component's modules are unregistered. The lookup uses
     * the old component's architecture and version.
     */
    private boolean isRingModuleExistInCurrentVersion(IComponent component, RingModuleInfo module)
    {
        IInventoryVersion currentVersion = centralInventory.getCurrentVersion();
        if (currentVersion == null)
        {
            return false;
        }
        return inventoryOperations.isRingModuleExist(currentVersion, module.getName(),
            component.getArch(), component.getVersion());
    }
}
