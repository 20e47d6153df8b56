/*
 * Runs one installation session at a time through a stage machine held in a stamped atomic
 * reference. start() moves READY to PLANNING and submits runInstallation on the logic executor,
 * which builds a plan, moves to RUNNING and applies it, then on failure reports the error, rolls
 * back, or leaves the stage FAILED. cancel() may run on another thread: it drops a session that is
 * still planning, or it moves RUNNING to PRE_CANCELLING, interrupts the worker and submits
 * cancelInstallation, which waits on a per-session latch that runInstallation counts down in its
 * finally block before rolling back. Every transition is a compare-and-set that also increments
 * the stamp, so a worker holding a stale stamp cannot change a later session's stage. suspend()
 * and resume() only flip a flag on a suspension routine that the planner also receives.
 */
package com._1c.installer.logic.impl.session.install;

import com._1c.installer.logic.impl.session.install.plan.InstallationPlan;
import com._1c.installer.logic.impl.session.install.plan.InstallationPlanner;
import com._1c.installer.logic.impl.session.install.plan.InstallationProgressSummary;
import com._1c.installer.logic.impl.session.install.plan.RollbackStatus;
import com._1c.installer.logic.impl.session.install.plan.UncompletionType;
import com._1c.installer.logic.impl.session.install.plan.steps.InstallationPreconditionsFailedException;
import com._1c.installer.logic.impl.session.install.plan.steps.base.InstallationSuspensionRoutine;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.InstallationActionRequest;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicStampedReference;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installation action, allows to start, cancel, suspend and resume installation process.
 */
public class InstallationAction
{
    private static final Logger LOGGER = LoggerFactory.getLogger(InstallationAction.class);

    /**
     * Upper bound on how long cancelInstallation waits for the worker to stop when the uncompleted
     * step can be interrupted; the uninterruptible limit below is used instead when cancel() found
     * a step that cannot be interrupted.
     */
    private static final Duration INTERRUPTIBLE_STEP_TIMEOUT = Duration.ofSeconds(30L);
    private static final Duration UNINTERRUPTIBLE_STEP_TIMEOUT = Duration.ofMinutes(5L);

    /**
     * Runs both runInstallation and cancelInstallation, and, in the PLANNING branch of cancel(),
     * the listener calls that report a dropped session.
     */
    private final ExecutorService executor;
    /**
     * Handed to every SafeInstallationListener built here; the listener calls in runInstallation
     * and cancelInstallation go through that wrapper.
     */
    private final Executor notificationExecutor;
    private final InstallationPlanner planner;
    /**
     * Used only to lower-case the first letter of precondition error messages before they are
     * joined into a log line.
     */
    @Inject
    @Named("InstallerLocale")
    private Locale locale;

    /**
     * One routine instance for the life of this action; it is passed to the planner, so suspend()
     * and resume() on this object reach the plan that is running, and start() clears it for each
     * new session.
     */
    private final InstallationSuspensionRoutine installationSuspensionRoutine =
        new InstallationSuspensionRoutine();

    /**
     * Holds the stage together with a stamp that each successful transition increments. Example
     * from a fresh action: READY/0, start gives PLANNING/1, the worker gives RUNNING/2 and then
     * READY/3 on success, or FAILED/3 and then READY/4 after a handled failure.
     */
    private AtomicStampedReference<Stage> stageRef = new AtomicStampedReference<>(Stage.READY, 0);

    /**
     * Volatile because it is written by start() on the caller's thread and read by cancel() and
     * the cancellation task on other threads.
     */
    private volatile Future<Void> installationFuture;
    /**
     * A new latch is created for each session; cancel() reads this field once so it keeps the
     * latch of the session it is cancelling.
     */
    private volatile CountDownLatch installationCancellationLatch;
    /**
     * Set by the worker before it moves PLANNING to RUNNING, so cancel() can rely on it being
     * non-null once it sees RUNNING.
     */
    private volatile InstallationPlan installationPlan;

    /**
     * Guice-style constructor injection of the two named executors and the planner; the locale is
     * injected into its field afterwards.
     */
    @Inject
    InstallationAction(@Named("InstallerLogic") ExecutorService executor,
        @Named("InstallerLogicNotifier") Executor notificationExecutor,
        InstallationPlanner planner)
    {
        this.executor = executor;
        this.notificationExecutor = notificationExecutor;
        this.planner = planner;
    }

    /**
     * Starts features installation with given configuration.
     *
     * @param request  A description of how features should be installed. Must not be null.
     * @param listener A callback to receive notifications on various states of installation process. Must not be null.
     */
    public void start(InstallationActionRequest request, IInstallationListener listener)
    {
        Preconditions.checkArgument(request != null,
            InstallationActionRequest.class.getSimpleName() + " must not be null.");
        Preconditions.checkArgument(listener != null,
            IInstallationListener.class.getSimpleName() + " must not be null.");

        // The stamp is read before the compare-and-set; if another thread changes the stage or
        // stamp in between, the CAS fails and this throws the same "in progress"
        // IllegalStateException as a busy session does.
        int stamp = stageRef.getStamp();
        Preconditions.checkState(stageRef.compareAndSet(Stage.READY, Stage.PLANNING, stamp, stamp + 1),
            "Installation is in progress.");

        // Clears the previous session's plan so that nothing from an earlier run can be read as
        // this session's plan.
        installationPlan = null;
        // A suspension requested during the previous session must not pause the new one from its
        // first step.
        this.installationSuspensionRoutine.clearSuspensionFlag();

        // The latch is kept in a local and passed to the worker, so the worker counts down its own
        // latch even if the field is later replaced.
        CountDownLatch newInstallationCancellationLatch = new CountDownLatch(1);
        installationCancellationLatch = newInstallationCancellationLatch;
        // The worker receives stamp + 1, which is the stamp of the PLANNING stage just set, and
        // bases all of its own transitions on it; submit with a null result yields the
        // Future<Void> that cancel() later interrupts.
        installationFuture = executor.submit(() -> runInstallation(request, stamp + 1,
            newInstallationCancellationLatch, installationSuspensionRoutine,
            new SafeInstallationListener(listener, notificationExecutor)), null);
    }

    /**
     * Pauses the installation process.
     */
    public void suspend()
    {
        // Only sets the flag; whether and when a step pauses depends on how the plan checks the
        // routine it received from the planner.
        installationSuspensionRoutine.setSuspensionFlag();
    }

    /**
     * Resumes the installation process.
     */
    public void resume()
    {
        installationSuspensionRoutine.clearSuspensionFlag();
    }

    /**
     * Cancels the installation of the currently installed feature group.
     *
     * @param listener A callback to receive notifications on various states of cancellation process. Must not be null.
     */
    public void cancel(IInstallationListener listener)
    {
        Preconditions.checkArgument(listener != null,
            IInstallationListener.class.getSimpleName() + " must not be null.");

        // reference may have been replaced, but we still need previous instance, because it may be awaited upon
        CountDownLatch currentInstallationCancellationLatch = installationCancellationLatch;

        // Stage and stamp are read together into this one-element array so that the following CAS
        // uses the stamp that belongs to the stage it tested.
        int[] stampHolder = new int[1];
        Stage stage = stageRef.get(stampHolder);
        // A second cancel() while a cancellation is under way is rejected with
        // IllegalStateException instead of being queued.
        Preconditions.checkState(stage != Stage.PRE_CANCELLING && stage != Stage.CANCELLING,
            "State of installation process can not be " + Stage.PRE_CANCELLING + " or " + Stage.CANCELLING
                + " inside the cancellation request handler.");

        // READY means no session, and FAILED means the session already ended; either way there is
        // nothing to cancel.
        if (stage == Stage.READY || stage == Stage.FAILED)
        {
            listener.onNoCancellation();
            return;
        }
        // Cancelling during planning just returns the stage to READY; the worker then finds its
        // PLANNING CAS failed and exits without applying the plan, or, if planning throws, finds
        // the stage READY and reports nothing.
        if (stage == Stage.PLANNING
            && stageRef.compareAndSet(Stage.PLANNING, Stage.READY, stampHolder[0], stampHolder[0] + 1))
        {
            // These two notifications run on the logic executor and reach the raw listener rather
            // than a SafeInstallationListener.
            executor.submit(() ->
            {
                listener.onCancellationRequested();
                listener.onCancellationNotNecessary(Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList());
            });
            LOGGER.info(IMessagesList.Messages.installationCancelledBeforeStart());
            return;
        }
        // Re-read because the PLANNING CAS may have failed since the stage moved on, for example
        // to RUNNING, after the first read.
        stage = stageRef.get(stampHolder);
        if (stage == Stage.RUNNING
            && stageRef.compareAndSet(Stage.RUNNING, Stage.PRE_CANCELLING, stampHolder[0],
            stampHolder[0] + 1))
        {
            // Interrupts the worker thread so an interruptible step can stop; the worker's finally
            // block will then release the latch awaited below.
            installationFuture.cancel(true);
            listener.onCancellationRequested();
            LOGGER.info(IMessagesList.Messages.installationCancellationRequested());

            // The plan is non-null here because the worker stores it before moving PLANNING to
            // RUNNING.
            InstallationProgressSummary summary = installationPlan
                .getInstallationProgressSummary(true);
            boolean uninterruptibleStepInProgress;
            // When the current step cannot be interrupted the caller is told cancellation is only
            // planned, and the flag selects the five-minute wait instead of thirty seconds.
            if (summary.getUncompletionType() == UncompletionType.IN_PROGRESS_NOT_INTERRUPTIBLE)
            {
                Preconditions.checkState(summary.getUncompletedStepStatusDescription() != null,
                    "Developer error: summary.getUncompletedStepStatusDescription() must not return null "
                        + "when summary.getUncompletionType() return non null.");
                listener.onCancellationPlanned(summary.getUncompletedStepStatusDescription());
                LOGGER.info(IMessagesList.Messages.installationCancellationRequestedOnUninterruptibleStep());
                uninterruptibleStepInProgress = true;
            }
            else
            {
                uninterruptibleStepInProgress = false;
            }

            // The cancellation task gets stampHolder[0] + 1, the PRE_CANCELLING stamp; the lambda
            // reads installationFuture and installationPlan when it runs, while the latch is the
            // one captured at the top of this method.
            executor.submit(() ->
            {
                cancelInstallation(installationFuture, stampHolder[0] + 1,
                    currentInstallationCancellationLatch, installationPlan,
                    uninterruptibleStepInProgress,
                    new SafeInstallationListener(listener, notificationExecutor));
            });
        }
        else
        {
            // it has failed or completed
            stage = stageRef.get(stampHolder);
            // Reached when the RUNNING CAS failed because the worker already moved the stage, so
            // only a finished or failed session is accepted here.
            Preconditions.checkState(stage == Stage.FAILED || stage == Stage.READY,
                "Installation task must have failed or completed. Stage is " + stage);
            listener.onNoCancellation();
        }
    }

    /**
     * Exposes the current stage so tests can check transitions without a listener.
     */
    @VisibleForTesting
    Stage getStage()
    {
        return stageRef.getReference();
    }

    /**
     * Exposes the stamp so tests can check how many transitions have happened.
     */
    @VisibleForTesting
    int getStageStamp()
    {
        return stageRef.getStamp();
    }

    /**
     * Worker body for one session: stamp is the PLANNING stamp, so RUNNING is stamp + 1, the
     * outcome after RUNNING is stamp + 2, and a FAILED state that is resolved becomes READY at
     * stamp + 3.
     */
    private void runInstallation(InstallationActionRequest request, int stamp,
        CountDownLatch installationCancellationLatch,
        InstallationSuspensionRoutine installationSuspensionRoutine,
        IInstallationListener listener)
    {
        try
        {
            // If the worker thread is already interrupted, it returns the stage to READY and
            // stops; a failed CAS here is ignored because the stage has then been changed by
            // someone else.
            if (Thread.currentThread().isInterrupted())
            {
                // don't call the listener in case of a cancellation, as it is handled elsewhere
                stageRef.compareAndSet(Stage.PLANNING, Stage.READY, stamp, stamp + 1);
                return;
            }

            InstallationPlan newPlan;
            try
            {
                // Planning receives the shared suspension routine; a null plan is turned into an
                // exception so it follows the same failure path as a planner error.
                newPlan = planner.createPlan(request, installationSuspensionRoutine);
                Preconditions.checkState(newPlan != null, "Installation plan must not be null.");
                LOGGER.trace("{}", newPlan.toString());
            }
            catch (Exception e)
            {
                // Only the worker that still owns the PLANNING stage reports the failure; if
                // cancel() already moved the stage to READY, the failure is logged but not
                // reported to the listener.
                if (stageRef.compareAndSet(Stage.PLANNING, Stage.FAILED, stamp, stamp + 1))
                {
                    listener.onInstallationError(IMessagesList.Messages.installationPlanCreationFailure(),
                        Collections.emptyList(), Collections.emptyList(), null, null,
                        Collections.emptyList(), Collections.emptyList(), e);
                }
                else
                {
                    // Any stage other than READY here means an unexpected transition, which is
                    // recorded as a suppressed exception on the planning failure rather than
                    // hiding it.
                    Stage stage = stageRef.getReference();
                    if (stage != Stage.READY)
                    {
                        e.addSuppressed(new IllegalStateException("The only expected stage is " + Stage.READY
                            + ". The actual is " + stage));
                    }
                }
                LOGGER.warn(IMessagesList.Messages.installationPlanCreationFailure(), e);
                // The planning failure is rethrown so the session's Future completes
                // exceptionally.
                throw e;
            }
            // Stored before the RUNNING transition so that cancel(), once it sees RUNNING, can
            // always read a plan.
            this.installationPlan = newPlan;

            // Fails only if cancel() reset PLANNING to READY while the plan was being built; the
            // plan is then kept but never applied.
            if (!stageRef.compareAndSet(Stage.PLANNING, Stage.RUNNING, stamp, stamp + 1))
            {
                // it has been cancelled
                return;
            }

            try
            {
                InstallationProgressSummary summary;
                // Applies every step, sending progress to the listener; a failing step or an
                // interruption ends here with a Throwable handled below.
                newPlan.apply(listener);
                // The summary is taken after apply returns; pending not-activated steps or an
                // uncompleted step mean apply stopped early.
                summary = installationPlan.getInstallationProgressSummary(true);
                if (summary.getNotActivatedStepsDescription().isEmpty()
                    && summary.getUncompletedStepDescription() == null)
                {
                    // Moves RUNNING (stamp + 1) to READY (stamp + 2); if cancel() got to the stage
                    // first, the outcome is left to the cancellation path.
                    if (stageRef.compareAndSet(Stage.RUNNING, Stage.READY, stamp + 1, stamp + 2))
                    {
                        // Full success needs at least one completed step and no failed one;
                        // failures with an otherwise finished plan are reported as a partial
                        // completion.
                        if (!summary.getCompletedStepsDescription().isEmpty()
                            && summary.getFailedStepsDescription().isEmpty())
                        {
                            // installation complete
                            listener.onInstallationComplete();
                            LOGGER.info(newPlan.isUninstallationOnly()
                                ? IMessagesList.Messages.uninstallationCompleted()
                                : IMessagesList.Messages.installationCompleted());
                        }
                        else if (!summary.getFailedStepsDescription().isEmpty())
                        {
                            // partially complete
                            listener.onInstallationPartialComplete(
                                summary.getCompletedStepsDescription(),
                                summary.getFailedStepsDescription(),
                                summary.getUserRecoveryInstructions(),
                                summary.getNotActivatedStepsDescription());
                            // Uninstall-only plans log the uninstallation wording, and other plans
                            // the installation wording; the same choice is made for every log and
                            // listener message below.
                            LOGGER.info(newPlan.isUninstallationOnly()
                                ? IMessagesList.Messages.uninstallationCompletedPartially()
                                : IMessagesList.Messages.installationCompletedPartially());
                        }
                        else
                        {
                            // installation plan is invalid
                            // plan must contain at least one step
                            IllegalArgumentException cause = new IllegalArgumentException(
                                IMessagesList.Messages.badInstallationPlan());
                            // Reached when the plan finished with neither completed nor failed
                            // steps, which is reported as an invalid plan with an
                            // IllegalArgumentException as cause.
                            listener.onInstallationError(
                                IMessagesList.Messages.badInstallationPlan(),
                                summary.getCompletedStepsDescription(),
                                summary.getFailedStepsDescription(),
                                summary.getUncompletedStepStatusDescription(),
                                summary.getUncompletedStepRollbackStatusDescription(),
                                summary.getUserRecoveryInstructions(),
                                summary.getNotActivatedStepsDescription(),
                                cause);
                            LOGGER.warn(
                                newPlan.isUninstallationOnly()
                                    ? IMessagesList.Messages.uninstallationError()
                                    : IMessagesList.Messages.installationError(),
                                cause);
                        }
                    }
                    else
                    {
                        // it has been cancelled in other thread
                        Stage stage = stageRef.getReference();
                        // The only ways to lose the RUNNING CAS after a normal return are a
                        // pending cancellation or a stage already settled by it.
                        Preconditions.checkState(stage == Stage.PRE_CANCELLING
                                || stage == Stage.FAILED || stage == Stage.READY,
                            "The only expected stages are " + Stage.PRE_CANCELLING
                                + ", " + Stage.FAILED + " or " + Stage.READY
                                + ". The actual is " + stage);
                    }
                }
                else
                {
                    // reachable only from cancellation that has not been handled yet
                    Stage stage = stageRef.getReference();
                    // Apply ended early without throwing, which only a cancellation is expected to
                    // cause, so the worker leaves reporting to cancelInstallation.
                    Preconditions.checkState(stage == Stage.PRE_CANCELLING
                            || stage == Stage.FAILED
                            || stage == Stage.READY && !newPlan.hasUncompletedStep(),
                        "The only expected stages are " + Stage.PRE_CANCELLING
                            + ", " + Stage.FAILED
                            + " or " + Stage.READY + " (without an uncompleted step)"
                            + ". The actual is " + stage);
                    return;
                }
                // Normal completion; the finally block still counts the latch down.
                return;
            }
            catch (Throwable e)
            {
                // An interruption that is not part of a cancellation is treated as a failure of
                // the session and is not expected by the steps.
                if (e instanceof InterruptedException)
                {
                    LOGGER.warn(IMessagesList.Messages.ieIsNotExpected(), e);

                    // The error is reported only if this worker still owns RUNNING; when cancel()
                    // already took the stage, the cancellation path reports instead.
                    if (stageRef.compareAndSet(Stage.RUNNING, Stage.FAILED, stamp + 1, stamp + 2))
                    {
                        InstallationProgressSummary summary =
                            installationPlan.getInstallationProgressSummary(true);
                        listener.onInstallationError(IMessagesList.Messages.installationInterrupted(),
                            summary.getCompletedStepsDescription(),
                            summary.getFailedStepsDescription(),
                            summary.getUncompletedStepStatusDescription(),
                            summary.getUncompletedStepRollbackStatusDescription(),
                            summary.getUserRecoveryInstructions(),
                            summary.getNotActivatedStepsDescription(),
                            e
                        );
                    }
                    // Restores the interrupt flag so the executor thread still sees the
                    // interruption after this method rethrows.
                    Thread.currentThread().interrupt();
                    e.addSuppressed(new IllegalStateException(IMessagesList.Messages.ieIsNotExpected()));
                    throw e;
                }

                // Moving RUNNING to FAILED claims the right to report this failure; the branches
                // below then decide whether the stage returns to READY.
                if (stageRef.compareAndSet(Stage.RUNNING, Stage.FAILED, stamp + 1, stamp + 2))
                {
                    if (e instanceof InstallationPreconditionsFailedException)
                    {
                        // A precondition failure leaves nothing to roll back, so the stage goes
                        // straight from FAILED (stamp + 2) to READY (stamp + 3).
                        Preconditions.checkState(stageRef.compareAndSet(Stage.FAILED, Stage.READY,
                            stamp + 2, stamp + 3),
                            "Developer error: rollback was successful, transition FAILED -> READY "
                                + "must also be successful.");
                        listener.onPreconditionsFailed(
                            ((InstallationPreconditionsFailedException) e).getFailure());
                        // Error texts are tidied for one log line: null and empty entries dropped,
                        // first letter lower-cased with the injected locale, one trailing period
                        // removed. Example: "Disk full." and "Port busy" become "disk full, port
                        // busy".
                        List<String> errors = ((InstallationPreconditionsFailedException) e).getFailure()
                            .getErrors();

                        errors =
                            errors.stream().filter(str -> str != null && str.length() > 0).map(str -> str
                                .substring(0, 1).toLowerCase(locale) + (str.length() > 1 ? str.substring(1,
                                str.length()) : "")).map(str ->
                                !str.endsWith(".") ? str : str.substring(0, str.length() - 1)).collect(
                                Collectors.toList());

                        LOGGER.warn(IMessagesList.Messages.installationPreconditionsFailed(
                            String.join(", ", errors)));
                        throw e;
                    }
                    else if (e instanceof IsolatedStepCompensatedFailureException)
                    {
                        // this does not involve rollback at all
                        // this type of exception implies absence of an uncompleted step
                        Preconditions.checkState(!newPlan.hasUncompletedStep(),
                            "Generation of " + IsolatedStepCompensatedFailureException.class.getSimpleName()
                                + " implies absence of uncompleted step.");

                        // A compensated isolated failure also returns the stage to READY and is
                        // reported as a partial completion.
                        Preconditions.checkState(stageRef.compareAndSet(Stage.FAILED, Stage.READY,
                            stamp + 2, stamp + 3),
                            "Developer error: rollback was successful, transition FAILED -> READY "
                                + "must also be successful.");

                        InstallationProgressSummary summary =
                            installationPlan.getInstallationProgressSummary(true);
                        listener.onInstallationPartialComplete(
                            summary.getCompletedStepsDescription(),
                            summary.getFailedStepsDescription(),
                            summary.getUserRecoveryInstructions(),
                            summary.getNotActivatedStepsDescription()
                        );
                        throw e;
                    }
                    else if (e instanceof IsolatedStepFailureException)
                    {
                        // this type of exception implies absence of an uncompleted step
                        Preconditions.checkState(!newPlan.hasUncompletedStep(),
                            "Generation of " + IsolatedStepFailureException.class.getSimpleName()
                                + " implies absence of uncompleted step.");

                        // Reported as a partial completion like the compensated case, but here the
                        // stage is not moved back to READY, so it stays FAILED.
                        InstallationProgressSummary summary =
                            installationPlan.getInstallationProgressSummary(true);
                        listener.onInstallationPartialComplete(
                            summary.getCompletedStepsDescription(),
                            summary.getFailedStepsDescription(),
                            summary.getUserRecoveryInstructions(),
                            summary.getNotActivatedStepsDescription()
                        );
                        throw e;
                    }
                    else if (!newPlan.hasUncompletedStep())
                    {
                        // no uncompleted steps, nothing to rollback
                        String message = newPlan.isUninstallationOnly()
                                ? IMessagesList.Messages.uninstallationError()
                                : IMessagesList.Messages.installationError();
                        LOGGER.warn(message, e);
                        // With no uncompleted step there is nothing to roll back, so the stage
                        // returns to READY before the error is reported.
                        Preconditions.checkState(stageRef.compareAndSet(Stage.FAILED, Stage.READY,
                            stamp + 2, stamp + 3),
                            "Developer error: FAILED -> READY transition can not have failed.");
                        InstallationProgressSummary summary =
                            installationPlan.getInstallationProgressSummary(true);
                        listener.onInstallationError(message,
                            summary.getCompletedStepsDescription(),
                            summary.getFailedStepsDescription(),
                            summary.getUncompletedStepStatusDescription(),
                            summary.getUncompletedStepRollbackStatusDescription(),
                            summary.getUserRecoveryInstructions(),
                            summary.getNotActivatedStepsDescription(),
                            e
                        );
                        throw e;
                    }
                    else if (!newPlan.isUncompletedStepRollbackPossible())
                    {
                        // rollback is not possible
                        InstallationProgressSummary summary =
                            installationPlan.getInstallationProgressSummary(true);
                        // When the uncompleted step cannot be rolled back, the error is reported
                        // and the stage stays FAILED.
                        String messageNoDetails = newPlan.isUninstallationOnly()
                            ? IMessagesList.Messages.uninstallationFailedOnNotCancellableStepNoDetails()
                            : IMessagesList.Messages.installationFailedOnNotCancellableStepNoDetails();
                        LOGGER.warn(messageNoDetails, e);

                        String message = newPlan.isUninstallationOnly()
                            ? IMessagesList.Messages.uninstallationFailedOnNotCancellableStep()
                            : IMessagesList.Messages.installationFailedOnNotCancellableStep(
                                summary.getUncompletedStepDescription());
                        listener.onInstallationError(message,
                            summary.getCompletedStepsDescription(),
                            summary.getFailedStepsDescription(),
                            summary.getUncompletedStepStatusDescription(),
                            summary.getUncompletedStepRollbackStatusDescription(),
                            summary.getUserRecoveryInstructions(),
                            summary.getNotActivatedStepsDescription(),
                            e
                        );
                        throw e;
                    }
                    else
                    {
                        try
                        {
                            // Rolls back only the uncompleted step, sending rollback progress to
                            // the listener.
                            newPlan.rollback(listener);
                            InstallationProgressSummary summary =
                                installationPlan.getInstallationProgressSummary(true);
                            // A rollback must either succeed or have been interrupted while this
                            // thread's interrupt flag is set; any other status fails this check
                            // and lands in the catch below.
                            Preconditions.checkState(
                                summary.getRollbackStatus() == RollbackStatus.SUCCESSFUL
                                    || summary.getRollbackStatus() == RollbackStatus.INTERRUPTED
                                    && Thread.currentThread().isInterrupted(),
                                "Developer error: rollback must be successful "
                                    + "or it must be interrupted and current thread must be interrupted.");

                            // Thread.interrupted() also clears the flag; the InterruptedException
                            // thrown next is caught below, which sets the flag again.
                            if (Thread.interrupted())
                            {
                                String message = newPlan.isUninstallationOnly()
                                    ? IMessagesList.Messages.uninstallationRollbackInterrupted(
                                        summary.getUncompletedStepDescription())
                                    : IMessagesList.Messages.installationRollbackInterrupted(
                                        summary.getUncompletedStepDescription());
                                LOGGER.warn(message, e);
                                throw new InterruptedException(message);
                            }
                            else
                            {
                                // After a successful rollback the session is usable again, so
                                // FAILED (stamp + 2) moves to READY (stamp + 3).
                                Preconditions.checkState(stageRef.compareAndSet(Stage.FAILED, Stage.READY,
                                    stamp + 2, stamp + 3),
                                    "Developer error: rollback was successful, "
                                        + "transition FAILED -> READY must also be successful.");

                                // The listener gets the original failure as cause together with
                                // the state after rollback.
                                listener.onInstallationErrorRolledBack(
                                    IMessagesList.Messages.rollbackPerformed(
                                        summary.getUncompletedStepDescription()),
                                    summary.getCompletedStepsDescription(),
                                    summary.getFailedStepsDescription(),
                                    summary.getUncompletedStepStatusDescription(),
                                    summary.getUncompletedStepRollbackStatusDescription(),
                                    summary.getUserRecoveryInstructions(),
                                    summary.getNotActivatedStepsDescription(),
                                    e);
                                String message = newPlan.isUninstallationOnly()
                                    ? IMessagesList.Messages.uninstallationRollbackPerformed(
                                        summary.getUncompletedStepDescription())
                                    : IMessagesList.Messages.installationRollbackPerformed(
                                        summary.getUncompletedStepDescription());
                                LOGGER.warn(message);
                            }
                        }
                        catch (Exception re)
                        {
                            // Covers a failed or interrupted rollback: the stage stays FAILED and
                            // the listener gets the original failure, with the rollback failure
                            // attached as suppressed.
                            InstallationProgressSummary summary =
                                newPlan.getInstallationProgressSummary(true);
                            listener.onInstallationError(newPlan.isUninstallationOnly()
                                    ? IMessagesList.Messages.uninstallationRollbackFailure(
                                        summary.getUncompletedStepDescription())
                                    : IMessagesList.Messages.installationRollbackFailure(
                                        summary.getUncompletedStepDescription()),
                                summary.getCompletedStepsDescription(),
                                summary.getFailedStepsDescription(),
                                summary.getUncompletedStepStatusDescription(),
                                summary.getUncompletedStepRollbackStatusDescription(),
                                summary.getUserRecoveryInstructions(),
                                summary.getNotActivatedStepsDescription(),
                                e);
                            // Re-sets the interrupt flag that the rollback interruption consumed,
                            // so the thread still reports it.
                            if (re instanceof InterruptedException)
                            {
                                Thread.currentThread().interrupt();
                            }
                            e.addSuppressed(re);
                            LOGGER.warn(newPlan.isUninstallationOnly()
                                    ? IMessagesList.Messages.uninstallationRollbackFailure(
                                        summary.getUncompletedStepDescription())
                                    : IMessagesList.Messages.installationRollbackFailure(
                                        summary.getUncompletedStepDescription()),
                                e);
                            throw e;
                        }
                        // The original failure is rethrown even after a successful rollback, so
                        // the session's Future always completes exceptionally when a step failed.
                        throw e;
                    }
                }
                else
                {
                    // must be PRE_CANCELLING or FAILED, because everything else is illegal
                    Stage stage = stageRef.getReference();
                    // Losing the RUNNING CAS on failure means cancel() moved to PRE_CANCELLING or
                    // the stage already became FAILED; any other stage is logged and attached as
                    // suppressed.
                    if (stage != Stage.FAILED && stage != Stage.PRE_CANCELLING)
                    {
                        IllegalStateException exception = new IllegalStateException("The only expected stages are "
                            + Stage.PRE_CANCELLING + " or " + Stage.FAILED + ". The actual is " + stage);
                        LOGGER.warn(IMessagesList.Messages.wrongInstallationActionState(), exception);
                        e.addSuppressed(exception);
                    }
                    throw e;
                }
            }
        }
        finally
        {
            // Always releases the latch, on every return and throw, so cancelInstallation never
            // waits longer than its timeout for a finished worker.
            installationCancellationLatch.countDown();
        }
    }

    /**
     * stamp is the PRE_CANCELLING stamp: CANCELLING is stamp + 1 and the final READY or FAILED is
     * stamp + 2. Example: RUNNING/2, cancel() gives PRE_CANCELLING/3, then CANCELLING/4, then
     * READY/5 or FAILED/5.
     */
    private void cancelInstallation(Future<Void> cancelledInstallationFuture, int stamp,
        CountDownLatch installationCancellationLatch,
        @Nullable InstallationPlan currentPlan,
        boolean uninterruptibleStepInProgress,
        IInstallationListener listener)
    {
        // Only the task submitted from cancel() after its RUNNING to PRE_CANCELLING CAS may run
        // this.
        Preconditions.checkState(stageRef.getReference() == Stage.PRE_CANCELLING,
            "Developer error: state must be " + Stage.PRE_CANCELLING + " actual is "
                + stageRef.getReference() + ".");

        try
        {
            // to ensure that cancellation process does not continue when
            // installation completion could not be awaited because of some failure
            long timeoutMillis = uninterruptibleStepInProgress
                ? UNINTERRUPTIBLE_STEP_TIMEOUT.toMillis()
                : INTERRUPTIBLE_STEP_TIMEOUT.toMillis();
            // Waits for the worker to leave runInstallation, so that rollback never runs at the
            // same time as a step; the timeout is 30 seconds or 5 minutes depending on the flag.
            if (!installationCancellationLatch.await(timeoutMillis, TimeUnit.MILLISECONDS))
            {
                // didn't await in time
                processRunInstalationCompletionAwaitFailureInCancelInstallation(currentPlan, listener,
                    stamp, new TimeoutException(IMessagesList.Messages.failedToAwaitStepCompletion()));
                // On timeout the worker may still be running, so no rollback is tried and the
                // stage is resolved by the helper instead.
                return;
            }
        }
        catch (InterruptedException e)
        {
            // restore interrupt flag
            try
            {
                // An interrupted wait is handled like a timeout, and the interrupt flag is
                // restored afterwards even if the helper throws.
                processRunInstalationCompletionAwaitFailureInCancelInstallation(currentPlan, listener,
                    stamp, e);
            }
            finally
            {
                Thread.currentThread().interrupt();
            }
            return;
        }

        // The worker only leaves PRE_CANCELLING alone, so after the latch opens this CAS is
        // expected to succeed.
        Preconditions.checkState(stageRef.compareAndSet(Stage.PRE_CANCELLING, Stage.CANCELLING,
            stamp, stamp + 1),
            "Developer error: " + Stage.PRE_CANCELLING + " -> " + Stage.CANCELLING
                + " transition can not have failed.");

        // A null plan ends the cancellation with empty step lists and a READY stage.
        if (currentPlan == null)
        {
            // edge case of cancellation before progress started
            listener.onCancellationNotNecessary(
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
            Preconditions.checkState(stageRef.compareAndSet(Stage.CANCELLING, Stage.READY,
                stamp + 1, stamp + 2),
                "Developer error: " + Stage.CANCELLING + " -> " + Stage.READY
                    + " transition can not have failed.");
            LOGGER.info(IMessagesList.Messages.installationCancelled());
            return;
        }

        // The summary is taken after the worker has stopped, so it shows the plan's final state.
        InstallationProgressSummary summary = currentPlan.getInstallationProgressSummary(true);
        // Without an uncompleted step nothing was left half done, so the cancellation is reported
        // as not necessary and the stage goes back to READY.
        if (!currentPlan.hasUncompletedStep())
        {
            // no uncompleted step, nothing to roll back
            listener.onCancellationNotNecessary(
                summary.getCompletedStepsDescription(),
                summary.getFailedStepsDescription(),
                summary.getNotActivatedStepsDescription()
            );
            Preconditions.checkState(stageRef.compareAndSet(Stage.CANCELLING, Stage.READY,
                stamp + 1, stamp + 2),
                "Developer error: " + Stage.CANCELLING + " -> " + Stage.READY
                    + " transition can not have failed.");
            LOGGER.info(currentPlan.isUninstallationOnly()
                ? IMessagesList.Messages.uninstallationCancelled()
                : IMessagesList.Messages.installationCancelled());
            return;
        }
        // From here an uncompleted step exists, and its description is required for the messages
        // below.
        Preconditions.checkState(summary.getUncompletedStepDescription() != null,
            "Developer error: summary.getUncompletedStepDescription() must not return "
                + "null here.");
        // The listener learns the rollback is starting before any step is undone.
        listener.onCancellationStarted(
            summary.getCompletedStepsDescription(),
            summary.getFailedStepsDescription(),
            summary.getUncompletedStepDescription(),
            summary.getNotActivatedStepsDescription()
        );
        LOGGER.info(currentPlan.isUninstallationOnly()
            ? IMessagesList.Messages.uninstallationCancellationStarted()
            : IMessagesList.Messages.installationCancellationStarted());

        // If the uncompleted step cannot be rolled back, the cancellation ends as an error and the
        // stage becomes FAILED.
        if (!currentPlan.isUncompletedStepRollbackPossible())
        {
            // not cancellable
            String uncompletedStepDescription = summary.getUncompletedStepDescription();
            Preconditions.checkState(uncompletedStepDescription != null,
                "Developer error: summary.getUncompletedStepDescription() must not return"
                    + " null here.");
            LOGGER.warn(IMessagesList.Messages.notCancellableStepFound(uncompletedStepDescription));
            listener.onCancellationError(
                IMessagesList.Messages.notCancellableStepFound(uncompletedStepDescription),
                summary.getCompletedStepsDescription(),
                summary.getFailedStepsDescription(),
                summary.getUncompletedStepStatusDescription(),
                summary.getUncompletedStepRollbackStatusDescription(),
                summary.getUserRecoveryInstructions(),
                summary.getNotActivatedStepsDescription(),
                new IllegalStateException(
                    IMessagesList.Messages.notCancellableStepFound(uncompletedStepDescription))
            );
            Preconditions.checkState(
                stageRef.compareAndSet(Stage.CANCELLING, Stage.FAILED, stamp + 1, stamp + 2),
                "Developer error: " + Stage.CANCELLING + " -> " + Stage.FAILED
                    + " transition can not have failed.");
            return;
        }

        try
        {
            // Undoes the uncompleted step; the same status check as in runInstallation follows.
            currentPlan.rollback(listener);
            summary = currentPlan.getInstallationProgressSummary(true);
            Preconditions.checkState(
                summary.getRollbackStatus() == RollbackStatus.SUCCESSFUL || summary.getRollbackStatus()
                    == RollbackStatus.INTERRUPTED && Thread.currentThread().isInterrupted(),
                "Developer error: rollback must be successful "
                    + "or it must be interrupted and current thread must be interrupted.");

            // Success, or an interrupted rollback with the flag set, is reported as a completed
            // cancellation and the stage returns to READY.
            listener.onCancellationComplete(
                summary.getCompletedStepsDescription(),
                summary.getFailedStepsDescription(),
                summary.getUncompletedStepStatusDescription(),
                summary.getUncompletedStepRollbackStatusDescription(),
                summary.getNotActivatedStepsDescription()
            );
            Preconditions.checkState(stageRef.compareAndSet(Stage.CANCELLING, Stage.READY,
                stamp + 1, stamp + 2),
                "Developer error: " + Stage.CANCELLING + " -> " + Stage.READY
                    + " transition can not have failed.");
            LOGGER.info(currentPlan.isUninstallationOnly()
                ? IMessagesList.Messages.uninstallationCancelled()
                : IMessagesList.Messages.installationCancelled());
        }
        catch (Exception ce)
        {
            // The log line may still use the summary taken before rollback, while the listener
            // below gets a fresh one.
            LOGGER.warn(currentPlan.isUninstallationOnly()
                    ? IMessagesList.Messages.uninstallationRollbackFailure(
                    summary.getUncompletedStepDescription())
                    : IMessagesList.Messages.installationRollbackFailure(
                    summary.getUncompletedStepDescription()),
                ce);
            summary = currentPlan.getInstallationProgressSummary(true);
            listener.onCancellationError(currentPlan.isUninstallationOnly()
                    ? IMessagesList.Messages.uninstallationRollbackFailure(
                    summary.getUncompletedStepDescription())
                    : IMessagesList.Messages.installationRollbackFailure(
                    summary.getUncompletedStepDescription()),
                summary.getCompletedStepsDescription(),
                summary.getFailedStepsDescription(),
                summary.getUncompletedStepStatusDescription(),
                summary.getUncompletedStepRollbackStatusDescription(),
                summary.getUserRecoveryInstructions(),
                summary.getNotActivatedStepsDescription(),
                ce
            );
            // Re-sets the interrupt flag when the rollback was interrupted.
            if (ce instanceof InterruptedException)
            {
                Thread.currentThread().interrupt();
            }
            // A failed rollback leaves the stage FAILED at stamp + 2.
            Preconditions.checkState(
                stageRef.compareAndSet(Stage.CANCELLING, Stage.FAILED, stamp + 1, stamp + 2),
                "Developer error: cancellation must have failed.");
        }

    }

    /**
     * Ends a cancellation whose wait for the worker timed out or was interrupted; stamp is the
     * PRE_CANCELLING stamp, so FAILED is stamp + 1 and READY stamp + 2.
     */
    private void processRunInstalationCompletionAwaitFailureInCancelInstallation(
        @Nullable InstallationPlan currentPlan, IInstallationListener listener, int stamp,
        Exception failureCause)
    {
        // FAILED is set first, since without confirmation that the worker stopped, no rollback is
        // attempted.
        Preconditions.checkState(
            stageRef.compareAndSet(Stage.PRE_CANCELLING, Stage.FAILED, stamp, stamp + 1),
            "Developer error: transition " + Stage.PRE_CANCELLING + " -> " + Stage.FAILED
                + " must have succeed.");

        // With no plan the call reports no work done, and the stage stays FAILED.
        if (currentPlan == null)
        {
            // edge case of cancellation before progress started
            listener.onCancellationNotNecessary(
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
            return;
        }

        InstallationProgressSummary summary = currentPlan.getInstallationProgressSummary(true);
        // A remaining uncompleted step is reported as a cancellation error with the timeout or
        // interruption as cause, and the stage stays FAILED.
        if (summary.getUncompletedStepDescription() != null)
        {
            listener.onCancellationError(IMessagesList.Messages.failedToAwaitStepCompletion(),
                summary.getCompletedStepsDescription(),
                summary.getFailedStepsDescription(),
                summary.getUncompletedStepStatusDescription(),
                summary.getUncompletedStepRollbackStatusDescription(),
                summary.getUserRecoveryInstructions(),
                summary.getNotActivatedStepsDescription(),
                failureCause
            );
            LOGGER.info(IMessagesList.Messages.failedToAwaitInstallationCompletion());
        }
        else
        {
            // With no uncompleted step the plan is left consistent, so the cancellation counts as
            // complete and the stage returns to READY.
            listener.onCancellationComplete(
                summary.getCompletedStepsDescription(),
                summary.getFailedStepsDescription(),
                summary.getUncompletedStepStatusDescription(),
                summary.getUncompletedStepRollbackStatusDescription(),
                summary.getNotActivatedStepsDescription()
            );
            LOGGER.info(currentPlan.isUninstallationOnly()
                ? IMessagesList.Messages.uninstallationCancelled()
                : IMessagesList.Messages.installationCancelled());
            Preconditions.checkState(
                stageRef.compareAndSet(Stage.FAILED, Stage.READY, stamp + 1, stamp + 2),
                "Developer error: transition " + Stage.FAILED + " -> " + Stage.READY + " must have succeed.");
        }
    }

    /**
     * State of installation process
     */
    @VisibleForTesting
    enum Stage
    {
        /**
         * Installation is not running.
         */
        READY,
        /**
         * Installation is planning, but not applying.
         */
        PLANNING,
        /**
         * Installation is applying.
         */
        RUNNING,
        /**
         * Installation or cancellation has failed.
         */
        FAILED,
        /**
         * Cancellation initiated by the client, is starting.
         */
        PRE_CANCELLING,
        /**
         * Cancellation is in progress.
         */
        CANCELLING,
    }
}
