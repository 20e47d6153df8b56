/*
 * Commits the central inventory after a product modification, as the parent commit step does, but
 * reports each apply phase with modification-specific messages that name the product. The product
 * name is passed to the parent's step description and also kept for the three describe overrides,
 * which report the start, the completion and the failure of the commit.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import static com._1c.installer.logic.impl.session.install.plan.steps.IMessagesList.Messages;

/**
 * Commits inventory after a product modification.
 */
class ModifyProductCommitInventoryStep
    extends CommitInventoryStep
{

    private final String productName;

    ModifyProductCommitInventoryStep(CentralInventory centralInventory, String productName)
    {
        super(centralInventory, Messages.modifyProductCommitInventoryStepDescription(productName));
        this.productName = productName;
    }


    @Override
    protected void describeApply()
    {
        setApplyStatusDescription(Messages.modifyProductCommitInventoryStep(productName));
    }

    @Override
    protected void describeApplyResult()
    {
        setApplyStatusDescription(Messages.modifyProductCommitInventoryStepCompleted(productName));
    }

    @Override
    protected void describeApplyFailure(Throwable e)
    {
        setApplyStatusDescription(Messages.modifyProductCommitInventoryStepFailed(productName));
    }

}
