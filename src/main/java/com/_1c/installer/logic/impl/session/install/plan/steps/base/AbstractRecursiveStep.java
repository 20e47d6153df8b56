package com._1c.installer.logic.impl.session.install.plan.steps.base;

import com._1c.installer.logic.session.install.IInstallationListener;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Step that contains other steps with integrated progress tracking. Apply phases of the steps are executed sequentially
 * during apply phase of this step - and in reverse order during rollback phase. Steps that do not support rollback
 * may only be at the end of the step list.
 * <p>
 * To support progress tracking inner steps should return correct weight through
 * {@link IStep#getWeight()} that is proportional to the estimated time this step will consume.
 * </p>
 *
 */
public abstract class AbstractRecursiveStep<C> extends AbstractStep
{

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRecursiveStep.class);

  /**
   * Deeper level steps.
   */
  protected final List<IStep> steps;

  /**
   * Calculated weight. Value {@code -1} means weight is not calculated.
   */
  protected volatile double totalWeight;

  /**
   * Index of the first step that does not support rollback, will be {@link #steps} size if all steps support rollback.
   */
  protected final int nonRollbackableIndex;

  /**
   * {@link ProgressTracker progress tracker}.
   */
  protected final ProgressTracker progressTracker;

  /**
   * Index of the last activated step.
   */
  protected volatile int lastActivatedStepIndex;

  /**
   * Step that was either interrupted or failed during apply.
   */
  protected volatile IStep failedOrInterruptedInApplyStep;

  /**
   * Steps that failed rollback.
   */
  protected volatile List<IStep> failedInRollbackSteps;

  /**
   * Installation suspension routine. May be null.
   */
  protected final InstallationSuspensionRoutine installationSuspensionRoutine;

  /**
   * Constructor.
   *
   * @param steps
   *          inner steps
   * @param stepDescription
   *          step description to use in {@link #getStepDescription()}
   */
  protected AbstractRecursiveStep(List<IStep> steps, String stepDescription)
  {
    // Without a tracker or a suspension routine, all progress and suspension handling is skipped.
    this(copyAndCheckSteps(steps), null, null, stepDescription, true);
  }

  /**
   * Constructor.
   *
   * @param steps
   *          inner steps
   * @param progressTracker
   *          see {@link #progressTracker}
   * @param stepDescription
   *          step description to use in {@link #getStepDescription()}
   */
  protected AbstractRecursiveStep(
      List<IStep> steps,
      ProgressTracker progressTracker,
      String stepDescription)
  {
    this(copyAndCheckSteps(steps), checkTracker(progressTracker), null, stepDescription, true);
  }

  /**
   * Constructor.
   *
   * @param steps
   *          inner steps
   * @param progressTracker
   *          see {@link #progressTracker}
   * @param installationSuspensionRoutine
   *          see {@link #installationSuspensionRoutine}
   * @param stepDescription
   *          step description to use in {@link #getStepDescription()}
   */
  protected AbstractRecursiveStep(
      List<IStep> steps,
      ProgressTracker progressTracker,
      InstallationSuspensionRoutine installationSuspensionRoutine,
      String stepDescription)
  {
    this(copyAndCheckSteps(steps),
        checkTracker(progressTracker),
        checkSuspensionRoutine(installationSuspensionRoutine),
        stepDescription,
        true);
  }

  /**
   * Constructor.
   *
   * @param steps
   *          inner steps
   * @param progressTracker
   *          see {@link #progressTracker}
   * @param installationSuspensionRoutine
   *          see {@link #installationSuspensionRoutine}
   * @param stepDescription
   *          step description to use in {@link #getStepDescription()}
   * @param internal
   *          marker that distinguishes this constructor from the public ones
   */
  private AbstractRecursiveStep(
      List<IStep> steps,
      @Nullable ProgressTracker progressTracker,
      @Nullable InstallationSuspensionRoutine installationSuspensionRoutine,
      String stepDescription,
      boolean internal)
  {
    super(stepDescription);
    this.steps = ImmutableList.copyOf(steps);
    // -1 marks the weight as not yet computed and means that no step has started yet.
    totalWeight = -1;
    lastActivatedStepIndex = -1;
    this.progressTracker = progressTracker;

    // Equals steps.size() when every step supports rollback. copyAndCheckSteps guarantees that
    // every step from this index on is non-rollbackable.
    int foundNonRollbackableIndex = steps.size();
    for (int i = 0; i < steps.size(); i++)
    {
      if (!steps.get(i).getRollbackStatus().isRollbackPossible())
      {
        foundNonRollbackableIndex = i;
        break;
      }
    }

    nonRollbackableIndex = foundNonRollbackableIndex;

    // If the very first step cannot be rolled back, this step cannot be rolled back either.
    if (nonRollbackableIndex == 0)
    {
      forbidRollback();
    }

    this.installationSuspensionRoutine = installationSuspensionRoutine;
    failedInRollbackSteps = Collections.emptyList();
  }

  @Override
  @Nonnegative
  public double getWeight()
  {
    // Lazy. Concurrent callers may compute it twice, but they get the same sum.
    if (totalWeight == -1)
    {
      totalWeight = calculateTotalWeight();
    }
    return totalWeight;
  }

  @Override
  @Nonnull
  public List<String> getUserRecoveryInstructions()
  {
    // -1 means nothing started. steps.size() means every step completed. In both cases there is
    // nothing to recover.
    if (lastActivatedStepIndex == -1 || lastActivatedStepIndex == steps.size())
    {
      return Collections.emptyList();
    }

    ArrayList<String> instructions = new ArrayList<>();
    for (int i = 0; i <= lastActivatedStepIndex; i++)
    {
      instructions.addAll(steps.get(i).getUserRecoveryInstructions());
    }

    return instructions;
  }

  @Nonnull
  public List<IStep> getInnerSteps()
  {
    return steps;
  }

  @Override
  protected void doApply(IInstallationListener listener)
  {
    try
    {
      boolean interrupted = false;
      try
      {
        for (int i = 0; i < steps.size(); i++)
        {
          // Rollback is forbidden as soon as the first non-rollbackable step is about to run.
          if (i == nonRollbackableIndex)
          {
            forbidRollback();
          }

          // Suspension is honoured only between steps. An interrupt while waiting becomes the
          // interrupt flag, which is handled just below.
          if (installationSuspensionRoutine != null && installationSuspensionRoutine.isSuspensionRequested())
          {
            if (progressTracker != null)
            {
              // if installation suspension was requested we have to pause progress updater
              progressTracker.suspend();
            }
            try
            {
              installationSuspensionRoutine.suspendIfRequested();
              if (progressTracker != null)
              {
                progressTracker.resume();
              }
            }
            catch (InterruptedException e)
            {
              if (progressTracker != null)
              {
                progressTracker.resume();
              }
              Thread.currentThread().interrupt();
            }
          }

          // Before the non-rollbackable region, an interruption aborts the step. After it, the
          // flag is cleared so the remaining steps still finish, and the finally block restores
          // it.
          if (Thread.currentThread().isInterrupted())
          {
            interrupted = true;
            if (i < nonRollbackableIndex)
            {
              onInterruption(listener);
              return;
            }
            else
            {
              Thread.interrupted();
            }
          }

          IStep step = steps.get(i);
          // Recorded before apply so that a failure, recovery instructions and rollback all
          // include this step.
          lastActivatedStepIndex = i;

          if (step instanceof IContextAwareStep<?>)
          {
            C innerContext = getInnerContext();
            Preconditions.checkState(innerContext != null, "Developer error. Context is null.");

            @SuppressWarnings("unchecked")
            IContextAwareStep<C> contextAwareStep = (IContextAwareStep<C>) step;
            contextAwareStep.setContext(innerContext);
          }

          step.apply(listener);
          // The step's weight goes to the tracker only after the step applied without an
          // exception.
          afterStep(i, listener);

          if (Thread.currentThread().isInterrupted())
          {
            interrupted = true;
            if (lastActivatedStepIndex < nonRollbackableIndex)
            {
              failedOrInterruptedInApplyStep = step;
              onInterruption(listener);
              return;
            }
            else
            {
              Thread.interrupted();
            }
          }
        }

        // steps.size() marks full completion. doRollback then starts from the last step.
        lastActivatedStepIndex = steps.size();
      }
      finally
      {
        if (interrupted)
        {
          // Puts back any interrupt cleared by Thread.interrupted() so the caller still sees it.
          Thread.currentThread().interrupt();
        }
      }
    }
    catch (Exception ex)
    {
      if (lastActivatedStepIndex >= 0)
      {
        // The failing step is kept for getApplyStatus and getRollbackStatus.
        failedOrInterruptedInApplyStep = steps.get(lastActivatedStepIndex);
      }

      throw ex;
    }
  }

  @Override
  @Nonnull
  public StepApplyStatus getApplyStatus()
  {
    StepApplyStatus applyStatus = super.getApplyStatus();
    ActivityPhase applyPhase = applyStatus.getPhase();

    if (applyPhase == ActivityPhase.NOT_ACTIVATED
        || applyPhase == ActivityPhase.INTERRUPTED
        || applyPhase == ActivityPhase.COMPLETED)
    {
      // nothing to add to the status, super class has correct info
      return applyStatus;
    }

    if (applyPhase != ActivityPhase.FAILED && applyPhase != ActivityPhase.IN_PROGRESS)
    {
      throw new UnsupportedOperationException("Developer error: " + applyPhase + " is not supported.");
    }

    // Inner step details are used only while a specific step is still recorded as last activated,
    // not after full completion.
    if (0 <= lastActivatedStepIndex && lastActivatedStepIndex < steps.size())
    {
      if (failedInRollbackSteps.size() > 1)
      {
        // error info exists in more than one step, can't resolve what is the most important info to report on top level
        return applyStatus;
      }
      else if (failedInRollbackSteps.size() == 1 && failedOrInterruptedInApplyStep == failedInRollbackSteps.get(0))
      {
        // the step that failed or was interrupted in apply is the only one that failed rollback
        return new StepApplyStatus(
            applyStatus.getStepDescription(),
            applyPhase,
            failedOrInterruptedInApplyStep.getApplyStatus().getPhaseDescription(),
            applyStatus.getFailureCause());
      }
      else if (failedInRollbackSteps.isEmpty() && failedOrInterruptedInApplyStep != null)
      {
        // report the step that failed or was interrupted in apply
        return new StepApplyStatus(
            applyStatus.getStepDescription(),
            applyPhase,
            failedOrInterruptedInApplyStep.getApplyStatus().getPhaseDescription(),
            applyStatus.getFailureCause());
      }
    }

    // cannot resolve info relevant for parent, pass the info from super up
    return applyStatus;
  }

  @Nonnull
  protected abstract C getInnerContext();

  @Override
  @Nonnull
  public StepRollbackStatus getRollbackStatus()
  {
    // The rollback status is refined only after apply has actually run to completion or failure.
    StepApplyStatus applyStatus = super.getApplyStatus();
    StepRollbackStatus rollbackStatus = super.getRollbackStatus();

    ActivityPhase applyPhase = applyStatus.getPhase();
    if (applyPhase == ActivityPhase.NOT_ACTIVATED || applyPhase == ActivityPhase.INTERRUPTED)
    {
      return rollbackStatus;
    }

    // logic is the same as in #getApplyStatus()
    if (failedInRollbackSteps.size() > 1)
    {
      return rollbackStatus;
    }
    else if (failedInRollbackSteps.size() == 1 && failedOrInterruptedInApplyStep == failedInRollbackSteps.get(0))
    {
      return new StepRollbackStatus(
          rollbackStatus.getStepDescription(),
          rollbackStatus.getPhase(),
          failedOrInterruptedInApplyStep.getRollbackStatus().getPhaseDescription(),
          rollbackStatus.isRollbackPossible(),
          rollbackStatus.getFailureCause(),
          rollbackStatus.getRecoveryInstructions());
    }
    else if (failedInRollbackSteps.isEmpty() && failedOrInterruptedInApplyStep != null)
    {
      return new StepRollbackStatus(
          rollbackStatus.getStepDescription(),
          rollbackStatus.getPhase(),
          failedOrInterruptedInApplyStep.getRollbackStatus().getPhaseDescription(),
          rollbackStatus.isRollbackPossible(),
          rollbackStatus.getFailureCause(),
          rollbackStatus.getRecoveryInstructions());
    }

    return rollbackStatus;
  }

  @Override
  public void beforeApply(IInstallationListener listener)
  {
    // With zero weight or no tracker, the tracker is never opened. afterApply still sets its
    // weight and closes it.
    if (getWeight() == 0 || progressTracker == null)
    {
      return;
    }
    progressTracker.open(p -> onProgressUpdated(listener, p), getWeight());
  }

  @Override
  public void afterApply(IInstallationListener listener)
  {
    if (progressTracker == null)
    {
      return;
    }
    // Forces progress to the full weight, however much the inner steps reported.
    progressTracker.setProgressWeight(getWeight());
    progressTracker.close();
  }

  @Override
  public void afterApplyFailure(Throwable ex, IInstallationListener listener)
  {
    if (progressTracker == null)
    {
      return;
    }
    progressTracker.discard();
  }

  /**
   * Hook for subclasses. It does nothing by default.
   */
  public void onProgressUpdated(IInstallationListener listener, double progress)
  {
  }

  public void onInterruption(IInstallationListener listener)
  {
    if (progressTracker == null)
    {
      return;
    }
    progressTracker.discard();
  }

  @Override
  protected void doRollback(IInstallationListener listener)
  {
    if (lastActivatedStepIndex == -1)
    {
      // no step were ever activated - no need for apply rollback
      return;
    }

    ArrayList<IStep> localFailedInRollbackSteps = new ArrayList<>();
    IllegalStateException rollbackException = null;

    // After full completion the index equals steps.size(), so rollback starts at the last step.
    int last = lastActivatedStepIndex < steps.size() ? lastActivatedStepIndex : steps.size() - 1;
    for (int i = last; i >= 0; i--)
    {
      IStep step = steps.get(i);

      // Every activated step is rolled back even if an earlier rollback fails. The failures are
      // collected as suppressed exceptions of one IllegalStateException.
      try
      {
        step.rollback(listener);
      }
      catch (Throwable ex)
      {
        logger.warn(IMessagesList.Messages.unexpectedException(), ex);
        localFailedInRollbackSteps.add(step);
        if (rollbackException == null)
        {
          rollbackException = new IllegalStateException(IMessagesList.Messages.partialRollback(getStepDescription()));
        }
        rollbackException.addSuppressed(ex);

        // Keeps the interrupt status after an interrupted rollback, while the loop continues with
        // the remaining steps.
        if (ex instanceof InterruptedException)
        {
          Thread.currentThread().interrupt();
        }
      }
    }

    // Assigned once after the full pass, so status readers never see a partially filled list.
    failedInRollbackSteps = localFailedInRollbackSteps;

    if (rollbackException != null)
    {
      throw rollbackException;
    }
  }

  /**
   * Returns total weight.
   */
  protected double calculateTotalWeight()
  {
    if (totalWeight != -1)
    {
      return totalWeight;
    }

    double total = steps.stream().mapToDouble(IStep::getWeight).sum();

    // A zero or negative sum is stored as 0, so beforeApply does not open the tracker.
    if (Double.compare(total, 0) <= 0)
    {
      total = 0;
    }

    totalWeight = total;
    return totalWeight;
  }

  private void afterStep(int i, IInstallationListener listener)
  {
    if (progressTracker == null)
    {
      return;
    }

    progressTracker.addProgressWeight(steps.get(i).getWeight());
  }

  private static List<IStep> copyAndCheckSteps(List<IStep> steps)
  {
    List<IStep> stepsCopy = ImmutableList.copyOf(steps);
    boolean nonRollbackableFound = false;
    for (IStep step : stepsCopy)
    {
      // Nesting is rejected: a recursive step cannot contain another recursive step.
      if (step instanceof AbstractRecursiveStep<?>)
      {
        String message = AbstractRecursiveStep.class.getSimpleName()
            + ": can not contain " + AbstractRecursiveStep.class.getSimpleName() + "s";
        LOGGER.error(message);
        throw new IllegalArgumentException(message);
      }

      // Rollbackable steps must come first. For example, [R, R, N] is accepted and [R, N, R] is
      // rejected.
      if (nonRollbackableFound && step.getRollbackStatus().isRollbackPossible())
      {
        throw new IllegalArgumentException(AbstractRecursiveStep.class.getSimpleName()
            + ": can not accept rollbackable step after non-rollbackable one: " + step.getClass().getSimpleName());
      }

      if (!step.getRollbackStatus().isRollbackPossible())
      {
        nonRollbackableFound = true;
      }
    }
    return stepsCopy;
  }

  private static ProgressTracker checkTracker(ProgressTracker progressTracker)
  {
    Preconditions.checkArgument(progressTracker != null, "progressTracker expected to be not null.");
    return progressTracker;
  }

  private static InstallationSuspensionRoutine checkSuspensionRoutine(
      InstallationSuspensionRoutine installationSuspensionRoutine)
  {
    Preconditions.checkArgument(installationSuspensionRoutine != null,
        "installationSuspensionRoutine expected to be not null.");
    return installationSuspensionRoutine;
  }

  @Override
  protected final void finalize() throws Throwable
  {
    try
    {
      // A tracker still active at collection time means beforeApply ran without afterApply,
      // afterApplyFailure or onInterruption. It is discarded here.
      if (progressTracker == null || !progressTracker.isActive())
      {
        return;
      }
      LOGGER.warn(IMessagesList.Messages.brokenStepLifecycle(this.getClass().getName()));
      progressTracker.discard();
    }
    finally
    {
      super.finalize();
    }
  }
}
