/*
 * Commits the inventory through CommitInventoryStep as part of a product install, and overrides
 * only the status texts so they include the product name. The commit itself is entirely the
 * superclass's.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;

class InstallProductCommitInventoryStep extends CommitInventoryStep
{
    private final String productName;

    InstallProductCommitInventoryStep(CentralInventory centralInventory, String productName)
    {
        // The step description passed to the superclass also carries the product name, matching
        // the overridden status texts.
        super(centralInventory, IMessagesList.Messages.installProductCommitInventoryStepDescription(
            productName));
        this.productName = productName;
    }

    @Override
    protected void describeApply()
    {
        setApplyStatusDescription(IMessagesList.Messages.installProductCommitInventoryStep(productName));
    }

    @Override
    protected void describeApplyResult()
    {
        setApplyStatusDescription(IMessagesList.Messages.installProductCommitInventoryStepCompleted(
            productName));
    }

    @Override
    protected void describeApplyFailure(Throwable e)
    {
        setApplyStatusDescription(IMessagesList.Messages.installProductCommitInventoryStepFailed(
            productName));
    }
}
