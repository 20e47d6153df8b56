/*
 * Commits the inventory as the last stage of removing one product. The commit itself is left
 * entirely to CommitInventoryStep; this subclass only supplies apply-phase status texts that carry
 * the product name.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;

/* package */ class UninstallProductCommitInventoryStep extends CommitInventoryStep {

    /**
     * Used only to fill the product name into the step description and the three status messages
     * below.
     */
    private final String productName;

    /* package */ UninstallProductCommitInventoryStep(CentralInventory centralInventory, String productName) {
        super(centralInventory, IMessagesList.Messages.uninstallProductCommitInventoryStepDescription(productName));
        this.productName = productName;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(IMessagesList.Messages.uninstallProductCommitInventoryStep(productName));
    }

    @Override
    protected void describeApplyResult() {
        setApplyStatusDescription(IMessagesList.Messages.uninstallProductCommitInventoryStepCompleted(productName));
    }

    @Override
    protected void describeApplyFailure(final Throwable e) {
        setApplyStatusDescription(IMessagesList.Messages.uninstallProductCommitInventoryStepFailed(productName));
    }

}
