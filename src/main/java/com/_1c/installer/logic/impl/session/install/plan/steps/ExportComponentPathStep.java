/*
 * Adds a newly installed component's paths to $PATH through AppendToPathEnvAction. If the
 * component is a singleton and a component with the same id is planned for removal, it also
 * removes that component's paths through DeleteFromPathEnvAction. Both decisions read the shared
 * InstallProductStep.Context through the context field. Rollback undoes the two actions in reverse
 * order. The result texts check the thread's interrupt flag, because an interruption while
 * removing old paths is recorded on the flag instead of being thrown.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.InventoryDataMapper;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.AppendToPathEnvAction;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.DeleteFromPathEnvAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractContextAwareStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

/**
 * Action for add/delete component paths from $PATH + remove old singleton paths
 * <p>
 * Rollback remove new component paths from $PATH
 *
 */
class ExportComponentPathStep extends AbstractContextAwareStep<InstallProductStep.Context>
{
    private final CentralInventory centralInventory;
    private final AppendToPathEnvAction appendToPathEnvAction;
    private final DeleteFromPathEnvAction deleteFromPathEnvAction;
    private final IDistroDataService distroDataService;
    private final ProductKey productKey;
    private final ComponentKey componentKey;
    private final String productName;
    private final String componentName;

    ExportComponentPathStep(
        CentralInventory centralInventory,
        AppendToPathEnvAction appendToPathEnvAction,
        DeleteFromPathEnvAction deleteFromPathEnvAction,
        IDistroDataService distroDataService,
        ProductKey productKey,
        ComponentKey componentKey,
        String productName,
        String componentName)
    {
        super(IMessagesList.Messages.exportComponentPathStepDescription(productName, componentName),
            true);
        this.centralInventory = centralInventory;
        this.appendToPathEnvAction = appendToPathEnvAction;
        this.deleteFromPathEnvAction = deleteFromPathEnvAction;
        this.distroDataService = distroDataService;
        this.productKey = productKey;
        this.componentKey = componentKey;
        this.productName = productName;
        this.componentName = componentName;
    }

    @Override
    protected void describeApply()
    {
        setApplyStatusDescription(IMessagesList.Messages.exportComponentPathStepStarted(productName,
            componentName));
    }

    @Override
    protected void describeApplyResult()
    {
        // deleteOldSingletonPaths catches InterruptedException and sets the flag again, so the
        // flag is the only sign that the step ended early.
        if (Thread.currentThread().isInterrupted())
        {
            setApplyStatusDescription(IMessagesList.Messages.exportComponentPathStepInterrupted(
                productName, componentName));
        }
        else
        {
            setApplyStatusDescription(IMessagesList.Messages.exportComponentPathStepCompleted(
                productName, componentName));
        }
    }

    @Override
    protected void describeApplyFailure(Throwable e)
    {
        setApplyStatusDescription(IMessagesList.Messages.exportComponentPathStepFailed(productName,
            componentName));
    }

    @Override
    protected void describeRollback()
    {
        // Each rollback text is prefixed with the apply phase description, so the message shows
        // what was applied before it was undone.
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages
            .exportComponentPathStepRollback());
    }

    @Override
    protected void describeRollbackResult()
    {
        if (Thread.currentThread().isInterrupted())
        {
            setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages
                .exportComponentPathStepRollbackInterrupted());
        }
        else
        {
            setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages
                .exportComponentPathStepRollbackCompleted());
        }
    }

    @Override
    protected void describeRollbackFailure(Throwable e)
    {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages
            .exportComponentPathStepRollbackFailed());
    }

    @Override
    protected void doApply(IInstallationListener listener)
    {
        // Components that are not newly installed are skipped. doRollback uses the same check, so
        // rollback only acts on components this step handled.
        if (!context.isNewlyInstalled(componentKey))
        {
            return;
        }

        appendToPathEnvAction.apply(productKey, componentKey);

        // The inclusion type comes from the distro data for this product and is converted to the
        // inventory enum so it can be compared with InclusionType.SINGLETON.
        DistroComponentInfo componentInfo = distroDataService.getProduct(productKey)
            .getComponent(componentKey);
        InclusionType inclusionType = InventoryDataMapper.convertInclusionType(componentInfo
            .getInclusionType());

        // delete old singleton path
        if (inclusionType == InclusionType.SINGLETON && context.hasPlannedToRemove(
            componentKey.getId()))
        {
            // Runs only for singleton components whose id is planned for removal. The older
            // installed copy with that id has its paths taken out, and the new paths stay, since
            // they were appended just before.
            deleteOldSingletonPaths();
        }
    }

    @Override
    protected void doRollback(IInstallationListener listener)
    {
        if (!context.isNewlyInstalled(componentKey))
        {
            return;
        }

        // Undoes the actions in reverse order of apply: the delete first, then the append.
        deleteFromPathEnvAction.rollback();
        appendToPathEnvAction.rollback();
    }

    private void deleteOldSingletonPaths()
    {
        // The current version is read before the lock is taken and must exist, because a component
        // marked for removal has to be recorded in it; otherwise IllegalStateException is thrown.
        IInventoryVersion current = centralInventory.getCurrentVersion();
        Preconditions.checkState(current != null, "Current inventory version must not be null if " +
            "component is marked toRemoved.");

        synchronized (centralInventory)
        {
            try
            {
                // Matches by id only, not by the full key, so it finds the copy already installed,
                // whatever its version. getMetadata can be interrupted, unlike
                // getMetadataUninterruptibly used in other steps.
                IComponent component = current.getMetadata().componentsStream()
                    .filter(c -> c.getId().equals(componentKey.getId()))
                    .findAny()
                    .orElseThrow(() -> new IllegalStateException("Component must be present if " +
                        "component is marked toRemoved."));

                deleteFromPathEnvAction.apply(current, component.getKey());
            }
            catch (InterruptedException e)
            {
                // The interruption is logged and the flag is set again instead of propagating.
                // apply then ends normally, and describeApplyResult picks the interrupted text.
                logInterruption();
                Thread.currentThread().interrupt();
            }
        }
    }
}
