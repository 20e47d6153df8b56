/*
 * Adds the installer component's paths to $PATH through AppendToPathEnvAction and takes them out
 * again on rollback. Rollback calls rollback on the delete action first and then on the append
 * action. Apply and rollback each have status texts for start, success and failure, and the apply
 * texts also cover interruption.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.install.plan.steps.actions.AppendToPathEnvAction;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.DeleteFromPathEnvAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.packaging.model.shared.ComponentKey;

/**
 * When called 'apply' adds installer paths to $PATH environment.
 * <p>
 * Rollback removes them.
 *
 */
class ExportInstallerPathStep extends AbstractStep
{
    private final AppendToPathEnvAction appendToPathEnvAction;
    private final DeleteFromPathEnvAction deleteFromPathEnvAction;
    private final ComponentKey componentKey;

    ExportInstallerPathStep(
        AppendToPathEnvAction appendToPathEnvAction,
        DeleteFromPathEnvAction deleteFromPathEnvAction,
        ComponentKey componentKey)
    {
        super(IMessagesList.Messages.exportInstallerPathStepDescription(), true);
        this.appendToPathEnvAction = appendToPathEnvAction;
        this.deleteFromPathEnvAction = deleteFromPathEnvAction;
        this.componentKey = componentKey;
    }

    @Override
    protected void describeApply()
    {
        setApplyStatusDescription(IMessagesList.Messages.exportInstallerPathStep());
    }

    @Override
    protected void describeApplyResult()
    {
        // An interruption that did not raise an exception still gets the interrupted text instead
        // of the completed one.
        if (isInterrupted())
        {
            setApplyStatusDescription(IMessagesList.Messages.exportInstallerPathStepInterrupted());
        }
        else
        {
            setApplyStatusDescription(IMessagesList.Messages.exportInstallerPathStepCompleted());
        }
    }

    @Override
    protected void describeApplyFailure(Throwable e)
    {
        // An InterruptedException is reported as an interruption, not as a failure.
        if (e instanceof InterruptedException)
        {
            setApplyStatusDescription(IMessagesList.Messages.exportInstallerPathStepInterrupted());
        }
        else
        {
            setApplyStatusDescription(IMessagesList.Messages.exportInstallerPathStepFailed());
        }
    }

    @Override
    protected void describeRollback()
    {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages
            .exportInstallerPathStepRollback());
    }

    @Override
    protected void describeRollbackResult()
    {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages
            .exportInstallerPathStepRolledback());
    }

    @Override
    protected void describeRollbackFailure(Throwable e)
    {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages
            .exportInstallerPathStepRollbackFailed());
    }

    @Override
    protected void doApply(IInstallationListener listener)
    {
        // Passes null as the product key, unlike ExportComponentPathStep, which passes its
        // product's key with the component key.
        appendToPathEnvAction.apply(null, componentKey);
    }

    @Override
    protected void doRollback(IInstallationListener listener)
    {
        // Same order as the component path step: the delete action is rolled back before the
        // append action.
        deleteFromPathEnvAction.rollback();
        appendToPathEnvAction.rollback();
    }
}
