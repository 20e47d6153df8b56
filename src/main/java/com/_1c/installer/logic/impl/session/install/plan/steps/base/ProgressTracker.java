/*
 * Smooths installation progress for display. Callers report raw weight through addProgressWeight
 * or setProgressWeight, which store a fraction of the total in a volatile field. A task that open
 * submits to the injected executor reads that fraction on every tick and passes a gradually moving
 * value between 0 and 1 to the consumer. In each gap the rendered value speeds up until the
 * midpoint, then slows down, and once the real fraction hits 1 it runs to 1 quickly. close waits
 * for the task and ends by reporting 1.0, while suspend and resume pause and restart rendering.
 */
package com._1c.installer.logic.impl.session.install.plan.steps.base;

import com.google.common.base.Preconditions;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Отслеживает прогресс установки и плавно передаёт его нормализованное значение потребителю в отдельном потоке.
 */
public class ProgressTracker
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ProgressTracker.class);

	private static final String PROGRESS_TRACKER_THREAD_NAME = "progress-tracker"; //$NON-NLS-1$

	/**
	 * At 40 ms per tick and the initial step of 0.003, the bar starts out moving about 7.5% per
	 * second.
	 */
	private static final long PROGRESS_RENDER_DELAY_MILLIS = 40;

	/**
	 * Once the real fraction reaches 1, ticks come every 10 ms with a step of 0.004 that keeps
	 * growing, so finishing from 0.5 takes fewer than 125 ticks.
	 */
	private static final long COMPLETION_PROGRESS_RENDER_DELAY_MILLIS = 10;

	/**
	 * Насколько отображаемый прогресс может опережать фактический, прежде чем отображение приостановится.
	 */
	private static final double NORMALIZED_PROGRESS_WEIGHT_RENDERED_AHEAD_LIMIT = 0.3;

	/**
	 * Порог, после которого отображаемый прогресс не опережает фактический.
	 */
	private static final double NO_RENDER_AHEAD_NORMALIZED_THRESHOLD = 0.95;

	/**
	 * Множитель замедления приращения отображаемого прогресса.
	 */
	private static final double SLOWDOWN_FACTOR = 0.99;

	/**
	 * Below the slowdown threshold each tick multiplies the step by 1.01, with at least 0.001;
	 * above it each tick multiplies the step by 0.99, with at least 1e-05.
	 */
	private static final double SPEEDUP_FACTOR = 1.01;

	private static final double INITIAL_INCREMENT = 0.003;

	/**
	 * Минимальное приращение при ускорении.
	 */
	private static final double MIN_SPEEDUP_INCREMENT = 0.001;

	/**
	 * Минимальное приращение при замедлении.
	 */
	private static final double MIN_SLOWDOWN_INCREMENT = 1e-05;

	private static final double COMPLETION_INCREMENT = 0.004;

	/**
	 * close waits at most this long for the render loop to reach 1 before cancelling it.
	 */
	private static final long CLOSE_TIMEOUT_MILLIS = 3000;

	@Inject
	@Named("InstallerLogic") //$NON-NLS-1$
	private ExecutorService executor;

	/**
	 * Stays null until open submits the task, and remains null if the executor rejects it; close
	 * and isActive treat null as no tracking.
	 */
	private Future<?> progressTrackingFuture;

	private Consumer<Double> normalizedProgressConsumer;

	/**
	 * Raw sum reported by callers; the render loop reads only the normalised field below.
	 */
	private volatile double progressWeight;

	private volatile double totalProgressWeight;

	private volatile double normalizedProgressWeight;

	private volatile boolean renderingSuspensionRequested;

	/**
	 * Sets the total used for normalising and resets the fraction to 0, but leaves the raw weight
	 * as it is, so it should run before progress is added. If the executor rejects the task, the
	 * rejection is only logged and close just reports 1.0.
	 */
	public void open(Consumer<Double> normalizedProgressConsumer, double totalProgressWeight)
	{
		Preconditions.checkArgument(normalizedProgressConsumer != null, "normalizedProgressConsumer must not be null."); //$NON-NLS-1$

		this.normalizedProgressConsumer = normalizedProgressConsumer;

		this.totalProgressWeight = totalProgressWeight;
		this.normalizedProgressWeight = 0;

		try
		{
			this.progressTrackingFuture = executor.submit(() ->
			{
				String oldThreadName = changeThreadName(PROGRESS_TRACKER_THREAD_NAME);
				try
				{
					// This render state is local to the task thread, so only the volatile fields
					// are shared with callers.
					double normalizedProgressWeightRendered = 0;
					double renderIncrement = INITIAL_INCREMENT;
					long progressRenderDelayMillis = PROGRESS_RENDER_DELAY_MILLIS;
					double previousNormalizedProgressWeight = 0;
					double normalizedProgressRenderSlowdownThreshold = 0;

					// The loop ends when the rendered value reaches 1 or when the thread is
					// interrupted, for example by cancel(true) from close or discard.
					while (!Thread.currentThread().isInterrupted() && normalizedProgressWeightRendered < 1)
					{
						try
						{
							if (progressRenderDelayMillis > 0)
							{
								Thread.sleep(progressRenderDelayMillis);
							}
						}
						catch (InterruptedException ie)
						{
							Thread.currentThread().interrupt();
							return;
						}

						// While suspended, the loop keeps sleeping but neither advances nor
						// reports.
						if (renderingSuspensionRequested)
						{
							continue;
						}

						double localNormalizedProgressWeight = normalizedProgressWeight;
						// Holds the rendered value in two cases: when it is more than 0.3 ahead of
						// the real fraction (with a real fraction of 0.4 it pauses above 0.7), or
						// when it is above 0.95 and ahead at all, so near-completion is never
						// shown early.
						if (localNormalizedProgressWeight
								+ NORMALIZED_PROGRESS_WEIGHT_RENDERED_AHEAD_LIMIT < normalizedProgressWeightRendered
										|| normalizedProgressWeightRendered > NO_RENDER_AHEAD_NORMALIZED_THRESHOLD
												&& localNormalizedProgressWeight < normalizedProgressWeightRendered)
						{
							// Up to the real-time progress: wait for it.
							continue;
						}

						// Runs once per change of the real fraction. For example, with rendered at
						// 0.2 and the real fraction becoming 0.6, the threshold is 0.2 + 0.4 / 2 =
						// 0.4. At the start both values are 0, so the threshold stays 0 and the
						// bar creeps forward in the slowing branch.
						if (previousNormalizedProgressWeight != localNormalizedProgressWeight)
						{
							if (localNormalizedProgressWeight >= 1)
							{
								progressRenderDelayMillis = COMPLETION_PROGRESS_RENDER_DELAY_MILLIS;
								renderIncrement = COMPLETION_INCREMENT;
								normalizedProgressRenderSlowdownThreshold = 1;
							}
							else
							{
								double deltaToRender = localNormalizedProgressWeight - normalizedProgressWeightRendered;
								normalizedProgressRenderSlowdownThreshold = normalizedProgressWeightRendered
										+ deltaToRender / 2;
							}

							previousNormalizedProgressWeight = localNormalizedProgressWeight;
						}

						if (normalizedProgressWeightRendered < normalizedProgressRenderSlowdownThreshold)
						{
							renderIncrement = Math.max(MIN_SPEEDUP_INCREMENT, renderIncrement * SPEEDUP_FACTOR);
							normalizedProgressWeightRendered += renderIncrement;
						}
						else
						{
							renderIncrement = Math.max(MIN_SLOWDOWN_INCREMENT, renderIncrement * SLOWDOWN_FACTOR);
							normalizedProgressWeightRendered += renderIncrement;
						}

						// Steps can overshoot, so the value is clamped to keep the consumer within
						// 0 to 1.
						if (normalizedProgressWeightRendered > 1)
						{
							normalizedProgressWeightRendered = 1;
						}

						// Called on the executor thread once on each tick that advances.
						normalizedProgressConsumer.accept(normalizedProgressWeightRendered);
					}
				}
				finally
				{
					changeThreadName(oldThreadName);
				}
			});
		}
		catch (RejectedExecutionException e)
		{
			LOGGER.warn(IMessagesList.Messages.cantTrackProgress(), e);
		}
	}

	public void close()
	{
		// With no task running, completion is reported directly, provided open set a consumer.
		if (this.progressTrackingFuture == null)
		{
			if (this.normalizedProgressConsumer != null)
			{
				this.normalizedProgressConsumer.accept(1.0);
			}
			return;
		}

		try
		{
			// Every path below, including a failed state check, ends by passing 1.0 to the
			// consumer.
			Object info = this.progressTrackingFuture.get(CLOSE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
			Preconditions.checkState(info == null, "The only possible result here is null."); //$NON-NLS-1$
			this.normalizedProgressConsumer.accept(1.0);
		}
		catch (InterruptedException | TimeoutException e)
		{
			try
			{
				// Interrupts the render thread and still reports 1.0; the caller's own
				// interruption is set again afterwards.
				this.progressTrackingFuture.cancel(true);
				this.normalizedProgressConsumer.accept(1.0);
			}
			finally
			{
				if (e instanceof InterruptedException)
				{
					Thread.currentThread().interrupt();
				}
			}
		}
		catch (CancellationException e)
		{
			this.normalizedProgressConsumer.accept(1.0);
		}
		catch (Exception e)
		{
			// Also catches an exception thrown by the consumer inside the loop, which arrives
			// wrapped by the future.
			LOGGER.trace("Failure in progress tracking thread", e); //$NON-NLS-1$
			this.normalizedProgressConsumer.accept(1.0);
		}
	}

	boolean isActive()
	{
		return this.progressTrackingFuture != null && !this.progressTrackingFuture.isDone();
	}

	public void suspend()
	{
		this.renderingSuspensionRequested = true;
	}

	public void resume()
	{
		this.renderingSuspensionRequested = false;
	}

	/**
	 * Unlike close, this stops rendering without reporting a final value.
	 */
	void discard()
	{
		if (this.progressTrackingFuture != null)
		{
			this.progressTrackingFuture.cancel(true);
		}
	}

	public void addProgressWeight(double progressWeight)
	{
		this.progressWeight += progressWeight;

		// For example, with a total of 200, adding 50 and then 70 gives 0.6, and anything beyond
		// 200 stays at 1; a total of 0 turns any nonzero weight into infinity, which is capped to
		// 1.
		this.normalizedProgressWeight = Math.abs(this.progressWeight / this.totalProgressWeight);
		if (this.normalizedProgressWeight > 1)
		{
			this.normalizedProgressWeight = 1;
		}
	}

	void setProgressWeight(double progressWeight)
	{
		// Replaces the raw sum instead of adding to it, then normalises it the same way.
		this.progressWeight = progressWeight;

		this.normalizedProgressWeight = Math.abs(this.progressWeight / this.totalProgressWeight);
		if (this.normalizedProgressWeight > 1)
		{
			this.normalizedProgressWeight = 1;
		}
	}

	private String changeThreadName(String newName)
	{
		// Renames the pooled executor thread inside a privileged block and returns the old name,
		// so the task's finally block can restore it.
		return AccessController.doPrivileged(new PrivilegedAction<String>()
		{
			@Override
			public String run()
			{
				String currentName = Thread.currentThread().getName();
				Thread.currentThread().setName(newName);
				return currentName;
			}
		});
	}
}
