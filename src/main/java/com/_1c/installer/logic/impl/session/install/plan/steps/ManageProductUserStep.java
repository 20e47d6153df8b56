/*
 * Supplies the status text and the rollback error collection for steps that create or update an
 * operating-system user for a product. The constructor accepts only the CREATE or UPDATE action
 * and keeps it, and that action then picks the message for each apply phase. Rollback messages
 * take the current apply phase description and append a rollback suffix. A subclass such as the
 * Windows step runs each undo action through doRollbackAction, so that one failure does not stop
 * the others, and finally calls logRollbackExceptions to report everything it collected.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import static com._1c.installer.logic.impl.session.install.plan.steps.IMessagesList.Messages;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IUserParameters;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class provides descriptions for user management steps.
 */
abstract class ManageProductUserStep
    extends AbstractStep
{
    /**
     * List of exceptions that occurred during rollbacks.
     */
    protected List<Exception> rollbackExceptions = new ArrayList<>();

    protected String productId;

    protected String productName;

    /**
     * Read from the parameters once, in the constructor, and used by every describe method to
     * choose between the creation and the update messages.
     */
    protected IUserParameters.UserAction userManagementAction;

    ManageProductUserStep(String productId, String productName, IUserParameters userParameters)
    {
        // The step description is built from productName before the checks below, because the
        // super call must come first in a constructor.
        super(Messages.productUserManagement(productName), true);

        Preconditions.checkArgument(!Strings.isNullOrEmpty(productId), "productId must not be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(productName), "productName must not be null or empty");
        Preconditions.checkArgument(userParameters != null, "userParameters must not be null or empty");
        // Only CREATE and UPDATE pass this check, so the UnsupportedOperationException branches in
        // the describe methods are reached only if a subclass reassigns userManagementAction.
        Preconditions.checkArgument(userParameters.getAction() == IUserParameters.UserAction.CREATE
            || userParameters.getAction() == IUserParameters.UserAction.UPDATE,
            "userParameters.getAction() must be CREATE or UPDATE");

        this.productId = productId;
        this.productName = productName;
        this.userManagementAction = userParameters.getAction();
    }

    @Override
    protected void describeApply()
    {
        if (userManagementAction == IUserParameters.UserAction.CREATE)
        {
            setApplyStatusDescription(Messages.manageProductUserCreationStepStarted(productName));
        }
        else if (userManagementAction == IUserParameters.UserAction.UPDATE)
        {
            setApplyStatusDescription(Messages.manageProductUserUpdateStepStarted(productName));
        }
        else
        {
            throw new UnsupportedOperationException("Developer error: " + userManagementAction + " is not supported.");
        }
    }

    @Override
    protected void describeApplyResult()
    {
        // isInterrupted reads the thread's interrupt flag without clearing it, so the flag is
        // still set for any code that runs after this description is chosen.
        if (Thread.currentThread().isInterrupted())
        {
            if (userManagementAction == IUserParameters.UserAction.CREATE)
            {
                setApplyStatusDescription(Messages.manageProductUserCreationStepInterrupted(productName));
            }
            else if (userManagementAction == IUserParameters.UserAction.UPDATE)
            {
                setApplyStatusDescription(Messages.manageProductUserUpdateStepInterrupted(productName));
            }
            else
            {
                throw new UnsupportedOperationException("Developer error: " + userManagementAction + " is not supported.");
            }
        }
        else
        {
            if (userManagementAction == IUserParameters.UserAction.CREATE)
            {
                setApplyStatusDescription(Messages.manageProductUserCreationStepCompleted(productName));
            }
            else if (userManagementAction == IUserParameters.UserAction.UPDATE)
            {
                setApplyStatusDescription(Messages.manageProductUserUpdateStepCompleted(productName));
            }
            else
            {
                throw new UnsupportedOperationException("Developer error: " + userManagementAction + " is not supported.");
            }
        }
    }

    @Override
    protected void describeApplyFailure(Throwable e)
    {
        if (userManagementAction == IUserParameters.UserAction.CREATE)
        {
            setApplyStatusDescription(Messages.manageProductUserCreationStepFailed(productName));
        }
        else if (userManagementAction == IUserParameters.UserAction.UPDATE)
        {
            setApplyStatusDescription(Messages.manageProductUserUpdateStepFailed(productName));
        }
        else
        {
            throw new UnsupportedOperationException("Developer error: " + userManagementAction + " is not supported.");
        }
    }

    @Override
    protected void describeRollback()
    {
        // The rollback text is built from the apply phase description plus a suffix, so it names
        // whatever the apply phase last reported, for example the creation-started message
        // followed by the rollback suffix.
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " + Messages.manageProductUserStepRollback());
    }

    @Override
    protected void describeRollbackResult()
    {
        // The same interrupt-flag check as in describeApplyResult decides between the interrupted
        // and the completed rollback suffix.
        if (Thread.currentThread().isInterrupted())
        {
            setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " +
                Messages.manageProductUserStepRollbackInterrupted());
        }
        else
        {
            setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " +
                Messages.manageProductUserStepRollbackCompleted());
        }
    }

    @Override
    protected void describeRollbackFailure(Throwable e)
    {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " +
            Messages.manageProductUserStepRollbackFailed());
    }

    /**
     * Runs a rollback action; an exception it throws is logged and collected instead of
     * stopping the remaining rollback actions.
     */
    protected void doRollbackAction(Runnable businessAction)
    {
        // Only Exception is caught; an Error thrown by the action still propagates and ends the
        // rollback.
        try
        {
            businessAction.run();
        }
        catch (Exception e)
        {
            logger.debug("Exception during ManageProductUserStep rollback occurred.", e);
            // Exceptions are kept in the order they occur, and the list is never cleared, so it
            // accumulates for the life of the step.
            rollbackExceptions.add(e);
        }
    }

    protected void logRollbackExceptions()
    {
        // Each collected exception is logged as a warning with the product name; calling this a
        // second time logs the same exceptions again.
        rollbackExceptions.forEach(e ->
            logger.warn(Messages.rollbackExceptionOccured(this.productName), e));
    }

}
