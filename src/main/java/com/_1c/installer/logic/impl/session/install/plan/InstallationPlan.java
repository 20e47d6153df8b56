/*
 * Runs an ordered, immutable list of installation steps and reports their progress. The
 * constructor finds the trailing run of steps that cannot be rolled back, and apply warns the
 * listener once execution reaches it. While apply runs, the volatile uncompletedStep holds the
 * step currently applying or the failed step still awaiting handling. hasUncompletedStep,
 * isUncompletedStepRollbackPossible, rollback and getInstallationProgressSummary all read that
 * field. When an isolated step fails, apply rolls it back, stops with a wrapped exception, or
 * keeps going with removal steps only. The summary sorts every step by the phase of its apply
 * status.
 */
package com._1c.installer.logic.impl.session.install.plan;

import com._1c.installer.logic.impl.session.install.IsolatedStepCompensatedFailureException;
import com._1c.installer.logic.impl.session.install.IsolatedStepFailureException;
import com._1c.installer.logic.impl.session.install.plan.steps.InstallationPreconditionsFailedException;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractRecursiveStep;
import com._1c.installer.logic.impl.session.install.plan.steps.base.ActivityPhase;
import com._1c.installer.logic.impl.session.install.plan.steps.base.IStep;
import com._1c.installer.logic.impl.session.install.plan.steps.base.StepApplyStatus;
import com._1c.installer.logic.impl.session.install.plan.steps.base.StepRollbackStatus;
import com._1c.installer.logic.session.install.IInstallationListener;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallationPlan
{
	private static final Logger LOGGER = LoggerFactory.getLogger(InstallationPlan.class);
	private final ImmutableList<IStep> steps;
	private final boolean uninstallationOnlyPlan;
	/**
	 * Index of the first step in the trailing block whose steps are all non-rollbackable; it
	 * equals the list size when the last step can be rolled back.
	 */
	private final int uninterruptableTailStartIndex; 
	
	/**
	 * Volatile, so a thread calling rollback or the query methods sees the step the applying
	 * thread last set.
	 */
	private volatile IStep uncompletedStep;
	
	InstallationPlan(List<IStep> steps, boolean uninstallationOnlyPlan)
	{
		super();
		
		Preconditions.checkArgument(steps != null, "steps must not be null");

		this.steps = ImmutableList.copyOf(steps);
		this.uninstallationOnlyPlan = uninstallationOnlyPlan;
		
		// Scans backward while steps are non-rollbackable. For rollback flags [true, false, true,
		// false, false], the index moves 5→4→3 and stops at index 2, giving 3. If no step is
		// rollbackable the result is 0.
		int localUninterruptableTailStartIndex = this.steps.size();
		while (((localUninterruptableTailStartIndex - 1) >= 0) 
				&& !steps.get(localUninterruptableTailStartIndex - 1).getRollbackStatus().isRollbackPossible())
		{
			localUninterruptableTailStartIndex--;
		}
		
		uninterruptableTailStartIndex = localUninterruptableTailStartIndex;
	}

	public void apply(IInstallationListener listener)
	{
		// Once a removal step fails without stopping the run, this is set, and from then on only
		// isolated removal steps are applied.
		boolean activateRemovalIsolatedStepsOnlyAfterFailureInRemovalIsolatedStep = false;
		List<Throwable> removalStepsFailures = new ArrayList<>();
		for (int i = 0; i < steps.size(); i++) 
		{
			try	
			{
				IStep step = steps.get(i);
				
				// Skipped steps leave their status untouched, so the summary later lists them as
				// not activated.
				if(activateRemovalIsolatedStepsOnlyAfterFailureInRemovalIsolatedStep && (!step.isIsolatedStep() || step.isRemovalStep() == false))
				{
					continue;
				}
				
				// Notifies the listener once, when the first step of the non-rollbackable tail is
				// reached; this test comes after the skip test above.
				if (i == uninterruptableTailStartIndex)
				{
					listener.onInstallationCancellationForbidden();
				}
				
				// Set before apply, so a step that throws is still recorded here for the catch
				// block to handle.
				uncompletedStep = step;
				
				step.apply(listener);
				
				// If the step returns while in progress, failed or interrupted, it stays recorded
				// as uncompleted.
				ActivityPhase stepPhase = step.getApplyStatus().getPhase();
				if ((stepPhase == ActivityPhase.NOT_ACTIVATED) || (stepPhase == ActivityPhase.COMPLETED))
				{
					uncompletedStep = null;
				}

				// The interrupt flag is checked only between steps. The run returns quietly unless
				// removal failures were collected; in that case the exception below passes through
				// the catch block unchanged.
				if (Thread.currentThread().isInterrupted()) 
				{
					LOGGER.info(IMessagesList.Messages.installationInterrupted());
					if(removalStepsFailures.isEmpty())
					{
						return;
					}
					else
					{
						IsolatedStepFailureException e = new IsolatedStepFailureException(IMessagesList.Messages.atLeastOneStepHasFailed());
						removalStepsFailures.forEach(e::addSuppressed);
						throw e;
					}
				}
				
			}
			catch (Exception ae)
			{ 
				// These exceptions, including the aggregate thrown above, propagate without
				// rollback.
				if (ae instanceof InterruptedException || ae instanceof IsolatedStepFailureException)
				{
					throw ae;
				}
				
				if (ae instanceof InstallationPreconditionsFailedException)
				{
					// Installation preconditions checking step will be always in NOT_ACTIVATED state, so we cannot proceed with exception handling logic below
					throw ae;
				}
				
				// A failure in a non-isolated step stops the plan at once. Earlier removal
				// failures are attached as suppressed exceptions.
				if(!uncompletedStep.isIsolatedStep())
				{
					removalStepsFailures.forEach(ae::addSuppressed);
					throw ae;
				}
				else 
				{
					if(uncompletedStep.getRollbackStatus().isRollbackPossible())
					{
						try  
						{
							// Compensates the failed step. If the rollback succeeds and the
							// failure was not an InstallationErrorException, nothing is thrown and
							// the loop moves on to the next step.
							rollback(listener);
							
							if(ae instanceof InstallationErrorException)
							{
								removalStepsFailures.forEach(ae::addSuppressed);
								throw new IsolatedStepCompensatedFailureException(ae);
							}
						}
						catch(IsolatedStepCompensatedFailureException ce)
						{
							throw ce;
						}
						catch(Exception re)
						{
							ae.addSuppressed(re);
							if(uncompletedStep.isRemovalStep())
							{
								// When executing isolated removal steps, standard fail-fast mode should be disabled
								removalStepsFailures.add(ae);
								activateRemovalIsolatedStepsOnlyAfterFailureInRemovalIsolatedStep=true;
							}
							else
							{
								removalStepsFailures.forEach(ae::addSuppressed);
								throw new IsolatedStepFailureException(ae);
							}
						}
						finally
						{
							// Runs on every path, so a handled step no longer counts as
							// uncompleted.
							uncompletedStep=null;
						}
					}
					else
					{
						// Always trying to remove product files or other stuff
						if(uncompletedStep.isRemovalStep())
						{
							uncompletedStep = null;
							// An installation error in a removal step ends the run. Other
							// exceptions are recorded, and the loop continues in removal-only
							// mode.
							if(ae instanceof InstallationErrorException)
							{
								removalStepsFailures.forEach(ae::addSuppressed);
								throw new IsolatedStepFailureException(ae);
							}
							else
							{
								// When executing isolated removal steps, standard fail-fast mode should be disabled
								removalStepsFailures.add(ae);
								activateRemovalIsolatedStepsOnlyAfterFailureInRemovalIsolatedStep=true;
							}
						}
						else
						{
							// An isolated step that is neither rollbackable nor a removal step
							// rethrows its original failure.
							removalStepsFailures.forEach(ae::addSuppressed);
							throw ae;
						}
					}
				}
			}
		}
		
		// The flag is set exactly when a failure was recorded. All collected removal failures are
		// reported together as suppressed exceptions of one exception.
		if(activateRemovalIsolatedStepsOnlyAfterFailureInRemovalIsolatedStep)
		{
			IsolatedStepFailureException e = new IsolatedStepFailureException(IMessagesList.Messages.atLeastOneStepHasFailed());
			removalStepsFailures.forEach(e::addSuppressed);
			throw e;
		}
	}

	/**
	 * True while a step is applying, or after a step ended incomplete and apply has not cleared
	 * it.
	 */
	public boolean hasUncompletedStep()
	{
		return uncompletedStep != null;
	}
	
	public boolean isUncompletedStepRollbackPossible()
	{
		return (uncompletedStep != null) && uncompletedStep.getRollbackStatus().isRollbackPossible();
	}

	/**
	 * Rolls back only the recorded step and does not clear the field. It throws
	 * IllegalStateException if that step cannot be rolled back.
	 */
	public void rollback(IInstallationListener listener)
	{
		if (uncompletedStep == null)
		{
			return; // Nothing to rollback
		}
		
		Preconditions.checkState(uncompletedStep.getRollbackStatus().isRollbackPossible(), 
				"Step " + uncompletedStep.getRollbackStatus().getStepDescription() + "is not rollbackable.");
		
		uncompletedStep.rollback(listener);
	}

	/**
	 * The filter drops unimportant steps only from the not-activated and completed lists. Recovery
	 * instructions come from every in-progress, failed or interrupted step. When no step is
	 * uncompleted, the uncompleted fields of the result stay null.
	 */
	@Nonnull
	public InstallationProgressSummary getInstallationProgressSummary(boolean includeOnlyImportantForUser)
	{
		List<String> notActivatedStepsDescription = new ArrayList<>();
		String uncompletedStepDescription = null;
		UncompletionType uncompletionType = null;
		String uncompletedStepStatus = null;
		RollbackStatus rollbackStatus = null;
		String uncompletedStepRollbackStatus = null;
		List<String> userRecoveryInstructions = new ArrayList<>();
		List<String> completedStepsDescription = new ArrayList<>();
		List<String> failedStepsDescription = new ArrayList<>();
		for (IStep step : steps)
		{
			StepApplyStatus stepApplyStatus = step.getApplyStatus();
			StepRollbackStatus stepRollbackStatus = step.getRollbackStatus();
			switch (stepApplyStatus.getPhase())
			{
				case NOT_ACTIVATED:
				{
					if (includeOnlyImportantForUser && !step.isImportantForUser())
					{
						continue;
					}
					notActivatedStepsDescription.add(stepApplyStatus.getStepDescription());
					break;
				}
				case IN_PROGRESS:
				{
					// Fails if an earlier step already filled the uncompleted fields, so an
					// in-progress step after an interrupted one throws IllegalStateException.
					Preconditions.checkState(uncompletedStepDescription == null && uncompletionType == null && uncompletedStepStatus == null &&
							 rollbackStatus == null && uncompletedStepRollbackStatus == null, "Only one step can be in progress at every moment.");
					uncompletedStepDescription = stepApplyStatus.getStepDescription();
					uncompletedStepStatus = step.getApplyStatus().getPhaseDescription();
					// A step that cannot be rolled back is reported as in progress and not
					// interruptible.
					uncompletionType = step.getRollbackStatus().isRollbackPossible() ? UncompletionType.IN_PROGRESS : UncompletionType.IN_PROGRESS_NOT_INTERRUPTIBLE;
					rollbackStatus = mapRollbackStatusPhase(stepRollbackStatus);
					// The rollback phase text is reported only after rollback has started for this
					// step.
					if (rollbackStatus != RollbackStatus.NOT_ACTIVATED)
					{
						uncompletedStepRollbackStatus = step.getRollbackStatus().getPhaseDescription();
					}
					userRecoveryInstructions.addAll(step.getUserRecoveryInstructions());
					break;
				}
				case COMPLETED:
				{
					if (includeOnlyImportantForUser && !step.isImportantForUser())
					{
						continue;
					}
					completedStepsDescription.add(stepApplyStatus.getStepDescription());
					break;
				}
				case FAILED:
				{
					// Several failed steps pass this check when none of them is the recorded step,
					// because such steps leave the fields null.
					Preconditions.checkState(uncompletedStepDescription == null && uncompletionType == null && uncompletedStepStatus == null &&
							 rollbackStatus == null && uncompletedStepRollbackStatus == null, "Only one step can be in progress at every moment.");
					// A failed step that apply has not yet handled is reported as the uncompleted
					// step. Failed steps that were already handled go to the failed list.
					if (uncompletedStep == step)
					{
						uncompletedStepDescription = stepApplyStatus.getStepDescription();
						uncompletionType = UncompletionType.FAILED;
						uncompletedStepStatus = step.getApplyStatus().getPhaseDescription();
						rollbackStatus = mapRollbackStatusPhase(stepRollbackStatus);
						if (rollbackStatus != RollbackStatus.NOT_ACTIVATED)
						{
							uncompletedStepRollbackStatus = step.getRollbackStatus().getPhaseDescription();
						}
					}
					else
					{
						if (mapRollbackStatusPhase(stepRollbackStatus) != RollbackStatus.NOT_ACTIVATED)
						{
							// Once rollback has been activated, its description is reported instead of the apply one
							failedStepsDescription.add(stepRollbackStatus.getPhaseDescription());
						}
						else
						{
							// The failed list stores phase descriptions, not step descriptions.
							failedStepsDescription.add(stepApplyStatus.getPhaseDescription());
						}
					}
					userRecoveryInstructions.addAll(step.getUserRecoveryInstructions());
					break;
				}
				case INTERRUPTED:
				{
					Preconditions.checkState(uncompletedStepDescription == null && uncompletionType == null && uncompletedStepStatus == null &&
							 rollbackStatus == null && uncompletedStepRollbackStatus == null, "Only one step can be in progress at every moment.");
					uncompletedStepDescription = stepApplyStatus.getStepDescription();
					uncompletionType = UncompletionType.INTERRUPTED;
					uncompletedStepStatus = step.getApplyStatus().getPhaseDescription();
					rollbackStatus = mapRollbackStatusPhase(stepRollbackStatus);
					if (rollbackStatus != RollbackStatus.NOT_ACTIVATED)
					{
						uncompletedStepRollbackStatus = step.getRollbackStatus().getPhaseDescription();
					}
					userRecoveryInstructions.addAll(step.getUserRecoveryInstructions());
					break;
				}
				default:
					throw new UnsupportedOperationException("Developer error: unsupported installation step phase " + stepApplyStatus.getPhase());
			}
		}
		
		// Passes every collected list and uncompleted field into the summary object.
		return new InstallationProgressSummary(completedStepsDescription, failedStepsDescription, uncompletedStepDescription, 
				uncompletionType, uncompletedStepStatus, rollbackStatus, uncompletedStepRollbackStatus, userRecoveryInstructions, 
				notActivatedStepsDescription);
	}
	
	public boolean isUninstallationOnly()
	{
		return uninstallationOnlyPlan;
	}
	
	@VisibleForTesting
	int getUninterruptableTailStartIndex()
	{
		return uninterruptableTailStartIndex;
	}
	
	/**
	 * Maps each step rollback phase to its summary value: in progress becomes ACTIVATED, and
	 * completed becomes SUCCESSFUL.
	 */
	@Nonnull 
	private RollbackStatus mapRollbackStatusPhase(StepRollbackStatus stepRollbackStatus)
	{
		switch (stepRollbackStatus.getPhase())
		{
			case NOT_ACTIVATED:
				return RollbackStatus.NOT_ACTIVATED;
			case IN_PROGRESS:
				return RollbackStatus.ACTIVATED;
			case COMPLETED:
				return RollbackStatus.SUCCESSFUL;
			case FAILED:
				return RollbackStatus.FAILED;
			case INTERRUPTED:
				return RollbackStatus.INTERRUPTED;
			default:
				throw new UnsupportedOperationException("Operation is not supported.");
		}
	}

	/**
	 * Builds a multi-line dump with the plan flags, then one line per step, nested steps included.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("InstallationPlan [");
		sb.append("uninstallationOnlyPlan=[").append(uninstallationOnlyPlan).append(']');
		sb.append(", uninterruptableTailStartIndex=[").append(uninterruptableTailStartIndex).append(']');
		sb.append(", uncompletedStep=[").append(uncompletedStep).append(']').append('\n');
		steps.forEach(step -> describeStep(sb, step, "\t"));
		sb.append(']');

		return sb.toString();
	}

	/**
	 * Recurses into the inner steps of a recursive step, adding one tab of indent per level.
	 */
	private void describeStep(StringBuilder sb, IStep step, String indent)
	{
		sb.append(indent).append(step.getClass().getSimpleName()).append("; weight=").append(step.getWeight());
		describeApplyStatus(sb, step.getApplyStatus());
		sb.append('\n');
		if (step instanceof AbstractRecursiveStep)
		{
			((AbstractRecursiveStep<?>) step).getInnerSteps().forEach(s -> describeStep(sb, s, indent + "\t"));
		}
	}

	/**
	 * Adds the failure message only when the status has a failure cause.
	 */
	private void describeApplyStatus(StringBuilder sb, StepApplyStatus s)
	{
		sb.append("; phase=").append(s.getPhase());
		if (s.getFailureCause() != null)
		{
			sb.append("; failureCause=").append(s.getFailureCause().getMessage());
		}
		sb.append(" // ").append(s.getStepDescription());
	}
}
