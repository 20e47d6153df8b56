/*
 * Runs one plan step through an apply phase and an optional rollback phase, and publishes the
 * progress of each as status objects. apply wraps the subclass's doApply with description updates,
 * before and after hooks, interruption checks and timing. rollback wraps doRollback the same way
 * and clears the thread's interruption flag while it runs. The step description and the two phase
 * descriptions live in volatile fields and are copied into each new StepApplyStatus or
 * StepRollbackStatus, so every transition swaps in a new status object instead of changing the old
 * one. Subclasses customise the texts through the describe* and change* methods and can forbid
 * rollback.
 */
package com._1c.installer.logic.impl.session.install.plan.steps.base;

import com._1c.chassis.gears.time.StopWatch;
import com._1c.installer.logic.session.install.IInstallationListener;
import com.google.common.base.Preconditions;

import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Базовый класс шага плана установки основной конфигурации.
 */
public abstract class AbstractStep implements IStep
{
	/**
	 * Created per instance and named after the runtime subclass, so log lines show the concrete
	 * step class; it is protected so subclasses log through it too.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * These texts are only copied into a status when the next status object is built, so changing
	 * one alone does not alter the status callers already see.
	 */
	private volatile String stepDescription;
	private volatile String applyStatusDescription;
	private volatile String rollbackStatusDescription;

	/**
	 * Readers get whichever status object was last assigned; each transition builds a new one
	 * rather than editing fields of the current one.
	 */
	private volatile StepApplyStatus applyStatus;
	private volatile StepRollbackStatus rollbackStatus;

	/**
	 * Both phases start as NOT_ACTIVATED with the "not activated" texts; passing false for
	 * rollbackEnabled makes rollback() fail its "Rollback forbidden." check once apply has run.
	 */
	protected AbstractStep(String stepDescription, boolean rollbackEnabled)
	{
		this.stepDescription = stepDescription;
		this.applyStatusDescription = IMessagesList.Messages.applyHasNotBeenActivated(stepDescription);
		this.rollbackStatusDescription = IMessagesList.Messages.rollbackHasNotBeenActivated(stepDescription);

		this.applyStatus = new StepApplyStatus(this.stepDescription, ActivityPhase.NOT_ACTIVATED,
				this.applyStatusDescription, null);
		this.rollbackStatus = new StepRollbackStatus(this.stepDescription, ActivityPhase.NOT_ACTIVATED,
				this.rollbackStatusDescription, rollbackEnabled, null, null);
	}

	/**
	 * Same as the two-argument constructor with rollback enabled.
	 */
	protected AbstractStep(String stepDescription)
	{
		this.stepDescription = stepDescription;
		this.applyStatusDescription = IMessagesList.Messages.applyHasNotBeenActivated(stepDescription);
		this.rollbackStatusDescription = IMessagesList.Messages.rollbackHasNotBeenActivated(stepDescription);

		this.applyStatus = new StepApplyStatus(this.stepDescription, ActivityPhase.NOT_ACTIVATED,
				this.applyStatusDescription, null);
		this.rollbackStatus = new StepRollbackStatus(this.stepDescription, ActivityPhase.NOT_ACTIVATED,
				this.rollbackStatusDescription, true, null, null);
	}

	/**
	 * Called only after the interruption check, the IN_PROGRESS transition and beforeApply; any
	 * throwable it raises marks the apply phase FAILED and is rethrown.
	 */
	abstract protected void doApply(IInstallationListener listener);

	/**
	 * Does nothing by default, so a step without undo logic still reaches a rollback phase of
	 * COMPLETED.
	 */
	protected void doRollback(IInstallationListener listener)
	{
		return;
	}

	/**
	 * If the thread is already interrupted, apply returns early and leaves the status
	 * NOT_ACTIVATED, so a later rollback does nothing. Otherwise it sets IN_PROGRESS, runs
	 * beforeApply, doApply and describeApplyResult, and then settles on INTERRUPTED or COMPLETED,
	 * calling afterApply only for COMPLETED. Any throwable sets FAILED, runs afterApplyFailure and
	 * is rethrown, and the elapsed time is logged at trace level on every path.
	 */
	@Override
	public void apply(IInstallationListener listener)
	{
		// getSimpleName is computed only when debug logging is on; otherwise "?" appears,
		// including in the trace timing line.
		String stepName = logger.isDebugEnabled() ? getClass().getSimpleName() : "?";
		logger.debug("Step {} started.", stepName);

		StopWatch sw = StopWatch.newStartedInstance(ChronoUnit.MILLIS);
		try
		{
			if (isInterrupted())
			{
				logger.debug("Current thread is interrupted so step {} will not be applied", stepName);
				logInterruption();
				return;
			}
			describeApply();
			// describeApply runs first, so the IN_PROGRESS status carries the "activated" text or
			// the text from a subclass override.
			this.applyStatus = new StepApplyStatus(this.stepDescription, ActivityPhase.IN_PROGRESS,
					this.applyStatusDescription, null);
			beforeApply(listener);

			doApply(listener);

			describeApplyResult();
			// В случае прерывания не переходим в COMPLETED.
			// В тех случаях когда откат невозможен (если шаг попросил об этом) всё равно будет переход в
			// COMPLETED.
			if (isInterrupted() && this.rollbackStatus.isRollbackPossible())
			{
				this.applyStatus = new StepApplyStatus(this.applyStatus.getStepDescription(),
						ActivityPhase.INTERRUPTED, this.applyStatusDescription, null);
			}
			else
			{
				this.applyStatus = new StepApplyStatus(this.stepDescription, ActivityPhase.COMPLETED,
						this.applyStatusDescription, null);
				// Rebuilt only to pick up the current step description, which setStepDescription
				// may have changed during doApply; the phase, rollback flag, cause and
				// instructions are carried over.
				this.rollbackStatus = new StepRollbackStatus(this.stepDescription, this.rollbackStatus.getPhase(),
						this.rollbackStatus.getPhaseDescription(), this.rollbackStatus.isRollbackPossible(),
						this.rollbackStatus.getFailureCause(), this.rollbackStatus.getRecoveryInstructions());
				afterApply(listener);
			}
		}
		catch (Throwable e) //NOSONAR keep track of all errors
		{
			// doApply declares no checked exceptions, so an InterruptedException reaches this
			// point only if thrown undeclared. The flag is restored and an IllegalStateException
			// propagates instead, leaving the apply status at IN_PROGRESS and skipping
			// afterApplyFailure.
			if (e instanceof InterruptedException)
			{
				Thread.currentThread().interrupt();
				throw new IllegalStateException(
						"Interrupted exception is not expected here."); //$NON-NLS-1$
			}
			describeApplyFailure(e);
			this.applyStatus = new StepApplyStatus(this.applyStatus.getStepDescription(), ActivityPhase.FAILED,
					this.applyStatusDescription, e);

			afterApplyFailure(e, listener);

			// The original throwable propagates unchanged, and by this point the status already
			// reports FAILED.
			throw e;
		}
		finally
		{
			long time = sw.stop();
			logger.trace("Step {} executed in {} ms.", stepName, time);
		}
	}

	/**
	 * A NOT_ACTIVATED step returns without doing anything. Any phase other than INTERRUPTED,
	 * COMPLETED or FAILED, that is IN_PROGRESS, fails the state check, and the rollback flag must
	 * still be set. Every rollback status built below has that flag false, so a second call fails
	 * with "Rollback forbidden.".
	 */
	@Override
	public void rollback(IInstallationListener listener)
	{
		ActivityPhase applyPhase = this.getApplyStatus().getPhase();
		if (applyPhase == ActivityPhase.NOT_ACTIVATED)
		{
			String stepName = logger.isDebugEnabled() ? getClass().getSimpleName() : "?";
			logger.debug("Step {} has not been started -- no rollback is necessary.", stepName);
			return;
		}

		Preconditions.checkState(applyPhase == ActivityPhase.INTERRUPTED || applyPhase == ActivityPhase.COMPLETED
				|| applyPhase == ActivityPhase.FAILED, "Phase must be interrupted, completed or failed.");
		Preconditions.checkState(this.rollbackStatus.isRollbackPossible(), "Rollback forbidden.");

		String stepName = logger.isDebugEnabled() ? getClass().getSimpleName() : "?";
		logger.debug("Step {} rollback started.", stepName);

		describeRollback();
		this.rollbackStatus = new StepRollbackStatus(this.rollbackStatus.getStepDescription(),
				ActivityPhase.IN_PROGRESS, this.rollbackStatusDescription, false, null, null);

		beforeRollback(listener);

		StopWatch sw = StopWatch.newStartedInstance(ChronoUnit.MILLIS);
		try
		{
			/* Clear the interruption flag, which will be restored shortly before returning from this method.
			 */
			boolean interrupted = Thread.interrupted();
			// With the flag cleared, blocking calls inside doRollback are not cut short by an
			// interruption that arrived before rollback began; the inner finally puts the flag
			// back.
			if (interrupted)
			{
				logger.debug("Thread interruption flag has been cleared (will be restored after the rollback).");
			}
			try
			{
				doRollback(listener);

				describeRollbackResult();

				// В случае прерывания не переходим в COMPLETED.
				if (Thread.currentThread().isInterrupted())
				{
					// Reads and clears an interruption raised during doRollback, so interrupted
					// becomes true and the finally block sets the flag again even if the thread
					// was not interrupted on entry.
					interrupted = Thread.interrupted(); // reset interruption flag
					this.rollbackStatus = new StepRollbackStatus(this.rollbackStatus.getStepDescription(),
							ActivityPhase.INTERRUPTED, this.rollbackStatusDescription, false,
							new InterruptedException(
									IMessagesList.Messages.rollbackInterrupted(this.rollbackStatus.getStepDescription())),
							getUserRecoveryInstructions());
				}
				else
				{
					this.rollbackStatus = new StepRollbackStatus(this.rollbackStatus.getStepDescription(),
							ActivityPhase.COMPLETED, this.rollbackStatusDescription, false, null, null);
				}

				// Runs for both the INTERRUPTED and the COMPLETED outcome.
				afterRollback(listener);
			}
			catch (Throwable e) //NOSONAR keep track of all errors
			{
				describeRollbackFailure(e);
				this.rollbackStatus = new StepRollbackStatus(this.rollbackStatus.getStepDescription(),
						ActivityPhase.FAILED, this.rollbackStatusDescription, false, e, getUserRecoveryInstructions());

				afterRollbackFailure(e, listener);

				throw e;
			}
			finally
			{
				// The flag is set again before the outer finally logs the time, so callers see the
				// interruption whether rollback completed, was interrupted or threw.
				if (interrupted)
				{
					Thread.currentThread().interrupt();
				}
			}
		}
		finally
		{
			long time = sw.stop();
			logger.trace("Step {} rollback complete in {} ms.", stepName, time);
		}
	}

	/**
	 * Each describe* method only sets the phase text, and apply or rollback copies it into the
	 * next status they build; for example, this text ends up in the IN_PROGRESS apply status.
	 */
	protected void describeApply()
	{
		this.applyStatusDescription = IMessagesList.Messages.applyHasBeenActivated(this.stepDescription);
	}

	protected void describeApplyResult()
	{
		this.applyStatusDescription = IMessagesList.Messages.applyHasCompleted(this.stepDescription);
	}

	protected void describeApplyFailure(Throwable e)
	{
		this.applyStatusDescription = IMessagesList.Messages.applyHasFailed(this.stepDescription);
	}

	protected void describeRollback()
	{
		this.rollbackStatusDescription = IMessagesList.Messages.rollbackHasBeenActivated(this.stepDescription);
	}

	protected void describeRollbackResult()
	{
		this.rollbackStatusDescription = IMessagesList.Messages.rollbackHasCompleted(this.stepDescription);
	}

	protected void describeRollbackFailure(Throwable e)
	{
		this.rollbackStatusDescription = IMessagesList.Messages.rollbackHasFailed(this.stepDescription);
	}

	/** Метод однократно вызываемый перед операцией install */
	public void beforeApply(IInstallationListener listener)
	{
	}

	/**
	 * Метод однократно вызываемый после операции install в случае если операция завершилась нормально.
	 */
	public void afterApply(IInstallationListener listener)
	{
	}

	/**
	 * Метод однократно вызываемый после операции install в случае если операция завершилась с исключением.
	 * 
	 * @param exc
	 *            исключение выброшенное в операции установки.
	 */
	public void afterApplyFailure(Throwable exc, IInstallationListener listener)
	{
	}

	/** Метод однократно вызываемый перед операцией rollback */
	public void beforeRollback(IInstallationListener listener)
	{
	}

	/**
	 * Метод однократно вызываемый после операции rollback в случае если операция завершилась нормально.
	 */
	public void afterRollback(IInstallationListener listener)
	{
	}

	/**
	 * Метод однократно вызываемый после операции rollback в случае если операция завершилась с исключением.
	 * 
	 * @param e
	 *            исключение выброшенное в операции отката
	 */
	public void afterRollbackFailure(Throwable e, IInstallationListener listener)
	{
	}

	/**
	 * Запрещает откатывать шаг.
	 */
	final protected void forbidRollback()
	{
		// Calling this when rollback is already impossible changes nothing; otherwise only the
		// flag changes, together with the current rollback description. Called during doApply, it
		// also makes an interrupted apply end as COMPLETED.
		if (!this.rollbackStatus.isRollbackPossible())
		{
			return;
		}
		this.rollbackStatus = new StepRollbackStatus(this.rollbackStatus.getStepDescription(),
				this.rollbackStatus.getPhase(), this.rollbackStatusDescription, false,
				this.rollbackStatus.getFailureCause(), this.rollbackStatus.getRecoveryInstructions());
	}

	@Override
	@Nonnull
	public List<String> getUserRecoveryInstructions()
	{
		// Default text naming the concrete class and this method; rollback stores it as the
		// recovery instructions when it fails or is interrupted, unless a subclass overrides it.
		return Collections.singletonList(IMessagesList.Messages.overrideGetUserRecoveryInstructions(getClass().getName(),
				"getUserRecoveryInstructions")); //$NON-NLS-1$
	}

	@Override
	@Nonnull
	public StepApplyStatus getApplyStatus()
	{
		return applyStatus;
	}

	@Override
	@Nonnull
	public StepRollbackStatus getRollbackStatus()
	{
		return rollbackStatus;
	}

	/**
	 * Меняет описание шага и обновляет его в состояниях apply- и rollback-фаз.
	 */
	final protected void changeStepDescription(String stepDescription)
	{
		setStepDescription(stepDescription);
		// Both statuses are rebuilt with the new description, keeping phase, texts, cause and
		// rollback flag; setStepDescription alone would affect only statuses built later.
		applyStatus = new StepApplyStatus(stepDescription, applyStatus.getPhase(), applyStatus.getPhaseDescription(),
				applyStatus.getFailureCause());
		rollbackStatus = new StepRollbackStatus(stepDescription, rollbackStatus.getPhase(),
				rollbackStatus.getPhaseDescription(), rollbackStatus.isRollbackPossible(),
				rollbackStatus.getFailureCause(), rollbackStatus.getRecoveryInstructions());
	}

	/**
	 * Меняет описание текущего состояния apply-фазы шага.
	 */
	final protected void changeApplyStatusDescription(String applyStatusDescription)
	{
		setApplyStatusDescription(applyStatusDescription);
		// Uses the stored step description, so the phase text is the only field that changes.
		applyStatus = new StepApplyStatus(stepDescription, applyStatus.getPhase(), applyStatusDescription,
				applyStatus.getFailureCause());
	}

	/**
	 * Меняет описание текущего состояния rollback-фазы шага.
	 */
	final protected void changeRollbackStatusDescription(String rollbackStatusDescription)
	{
		setRollbackStatusDescription(rollbackStatusDescription);
		rollbackStatus = new StepRollbackStatus(stepDescription, rollbackStatus.getPhase(), rollbackStatusDescription,
				rollbackStatus.isRollbackPossible(), rollbackStatus.getFailureCause(),
				rollbackStatus.getRecoveryInstructions());
	}

	/**
	 * Получить текстовое описание для шага (для рассылки оповещений)
	 */
	protected final String getStepDescription()
	{
		return stepDescription;
	}

	final protected void setApplyStatusDescription(String applyStatusDescription)
	{
		this.applyStatusDescription = applyStatusDescription;
	}

	final protected void setRollbackStatusDescription(String rollbackStatusDescription)
	{
		this.rollbackStatusDescription = rollbackStatusDescription;
	}

	final protected void setStepDescription(String stepDescription)
	{
		this.stepDescription = stepDescription;
	}

	/// Interruption API ///

	public boolean isInterrupted()
	{
		// Interruption is tracked through the calling thread's flag, so these methods act on
		// whichever thread runs the step, not on the step object.
		return Thread.currentThread().isInterrupted();
	}

	public void interrupt()
	{
		Thread.currentThread().interrupt();
	}

	public void logInterruption()
	{
		logger.info(IMessagesList.Messages.installationInterrupted());
	}

	public void logInterruption(InterruptedException ie)
	{
		logger.trace(ie.getMessage(), ie);
		logger.info(IMessagesList.Messages.installationInterrupted());
	}

	// Потребитель, записывающий предупреждения в журнал шага.
	BiConsumer<String, ? super Throwable> loggingConsumer()
	{
		// Each warning goes to the step's own logger, with the throwable logged as its stack
		// trace.
		return (s, throwable) -> logger.warn(s, throwable);
	}
}
