package com._1c.installer.logic.impl.session.install.plan.steps.base;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Информация о текущей apply-фазе шага.
 * 
 */
@Immutable
public final class StepApplyStatus
{
	/**
	 * Never changed after construction; AbstractStep replaces the whole object to move between
	 * phases.
	 */
	private final String stepDescription;
	private final ActivityPhase phase;
	private final String phaseDescription;
	private final Throwable failureCause;

	/**
	 * Package-private; throws IllegalArgumentException for a null phase or a null or empty step or
	 * phase description.
	 */
	StepApplyStatus(String stepDescription, ActivityPhase phase, String phaseDescription,
			@Nullable Throwable failureCause)
	{
		Preconditions.checkArgument(Strings.emptyToNull(stepDescription) != null, "stepDescription must be not null and not empty."); //$NON-NLS-1$
		Preconditions.checkArgument(phase != null, "phase must be not null and not empty."); //$NON-NLS-1$
		Preconditions.checkArgument(Strings.emptyToNull(phaseDescription) != null, "phaseDescription must be not null and not empty."); //$NON-NLS-1$
		this.stepDescription = stepDescription;
		this.phase = phase;
		this.phaseDescription = phaseDescription;
		this.failureCause = failureCause;
	}

	/**
	 * Текстовое описание шага (для рассылки оповещений). Не будет null или пустым.
	 */
	@Nonnull
	public String getStepDescription()
	{
		return this.stepDescription;
	}

	/**
	 * Фаза активности на шаге. Не будет null.
	 */
	@Nonnull
	public ActivityPhase getPhase()
	{
		return this.phase;
	}

	/**
	 * Подробное текстовое описание текущего состояния шага. Не будет null или пустым.
	 */
	@Nonnull
	public String getPhaseDescription()
	{
		return this.phaseDescription;
	}

	/**
	 * Причина неудачи. Будет null, если не было исключения в фазе apply.
	 */
	@Nullable
	public Throwable getFailureCause()
	{
		return this.failureCause;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("StepApplyStatus ["); //$NON-NLS-1$
		sb.append("stepDescription=[").append(this.stepDescription).append(']'); //$NON-NLS-1$
		sb.append(", phase=[").append(this.phase).append(']'); //$NON-NLS-1$
		sb.append(", phaseDescription=[").append(this.phaseDescription).append(']'); //$NON-NLS-1$
		if (this.failureCause != null)
		{
			// Only the cause's message is printed, not its type or stack; a cause without a
			// message prints "null".
			sb.append(", failureCause=[").append(this.failureCause.getMessage()).append(']'); //$NON-NLS-1$
		}
		sb.append(']');
		return sb.toString();
	}
}
