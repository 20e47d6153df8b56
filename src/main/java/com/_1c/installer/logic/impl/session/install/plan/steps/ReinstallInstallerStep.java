/*
 * Groups a list of child steps into one step that reinstalls the installer and runs them through
 * the recursive base step. It has no inner context, so asking for one throws
 * UnsupportedOperationException. Apply texts are specific to reinstalling the installer. Rollback
 * texts reuse the generic recursive-step messages, prefixed with the apply phase description.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractRecursiveStep;
import com._1c.installer.logic.impl.session.install.plan.steps.base.IStep;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Reinstalls installer
 */
class ReinstallInstallerStep extends AbstractRecursiveStep<Void> {

    /**
     * The caller supplies the child steps, and the list goes to the base step unchanged.
     */
    ReinstallInstallerStep(List<IStep> steps) {
        super(steps, IMessagesList.Messages.reinstallInstallerStepDescription());
    }

    @Nonnull
    @Override
    protected Void getInnerContext() {
        throw new UnsupportedOperationException(getClass().getName() + " has no context");
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(IMessagesList.Messages.reinstallInstallerStep());
    }

    @Override
    protected void describeApplyResult() {
        if (isInterrupted()) {
            setApplyStatusDescription(IMessagesList.Messages.reinstallInstallerStepInterrupted());
        } else {
            setApplyStatusDescription(IMessagesList.Messages.reinstallInstallerStepCompleted());
        }
    }

    @Override
    protected void describeApplyFailure(Throwable e) {
        // An InterruptedException is reported as an interruption rather than as a failure.
        if (e instanceof InterruptedException) {
            setApplyStatusDescription(IMessagesList.Messages.reinstallInstallerStepInterrupted());
        } else {
            setApplyStatusDescription(IMessagesList.Messages.reinstallInstallerStepFailed());
        }
    }

    @Override
    protected void describeRollback() {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.recursiveStepRollback());
    }

    @Override
    protected void describeRollbackResult() {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.recursiveStepRolledback());
    }

    @Override
    protected void describeRollbackFailure(Throwable e) {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.recursiveStepRollbackFailed());
    }
}
