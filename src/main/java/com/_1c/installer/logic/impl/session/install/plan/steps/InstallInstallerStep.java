/*
 * Groups the given child steps into one recursive step for installing the installer, and supplies
 * only its status texts. It carries no inner context, so any call to getInnerContext throws
 * UnsupportedOperationException. Rollback texts are prefixed with the apply phase description.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractRecursiveStep;
import com._1c.installer.logic.impl.session.install.plan.steps.base.IStep;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Install installer step.
 *
 */
class InstallInstallerStep extends AbstractRecursiveStep<Void>
{
    InstallInstallerStep(List<IStep> steps)
    {
        // The child steps and a fixed description go to AbstractRecursiveStep. This class adds no
        // logic of its own for running them.
        super(steps, IMessagesList.Messages.installInstallerStepDescription());
    }

    @Nonnull
    @Override
    protected Void getInnerContext()
    {
        // The type argument is Void and the method is @Nonnull, so there is no value it could
        // return; it throws and names the concrete class.
        throw new UnsupportedOperationException(getClass().getName() + " has no context");
    }

    @Override
    protected void describeApply()
    {
        setApplyStatusDescription(IMessagesList.Messages.installInstallerStep());
    }

    @Override
    protected void describeApplyResult()
    {
        // The interrupted text is chosen when the step was interrupted without an exception
        // reaching describeApplyFailure.
        if (isInterrupted())
        {
            setApplyStatusDescription(IMessagesList.Messages.installInstallerStepInterrupted());
        }
        else
        {
            setApplyStatusDescription(IMessagesList.Messages.installInstallerStepCompleted());
        }
    }

    @Override
    protected void describeApplyFailure(Throwable e)
    {
        // An InterruptedException is shown as an interruption, and any other Throwable as a
        // failure.
        if (e instanceof InterruptedException)
        {
            setApplyStatusDescription(IMessagesList.Messages.installInstallerStepInterrupted());
        }
        else
        {
            setApplyStatusDescription(IMessagesList.Messages.installInstallerStepFailed());
        }
    }

    @Override
    protected void describeRollback()
    {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages
            .recursiveStepRollback());
    }

    @Override
    protected void describeRollbackResult()
    {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages
            .recursiveStepRolledback());
    }

    @Override
    protected void describeRollbackFailure(Throwable e)
    {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages
            .recursiveStepRollbackFailed());
    }
}
