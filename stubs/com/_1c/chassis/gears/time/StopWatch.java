// Replacement of the maker's chassis library (com._1c.chassis.gears), which can't be had: only the members the installer logic calls.
package com._1c.chassis.gears.time;

import java.time.Duration;
import java.time.temporal.TemporalUnit;

import javax.annotation.Nonnull;

/**
 * Measures elapsed time in a given unit.
 */
public final class StopWatch
{
	private final TemporalUnit unit;
	private final long start = System.nanoTime();
	private long elapsedNanos = -1;

	private StopWatch(TemporalUnit unit)
	{
		this.unit = unit;
	}

	/**
	 * @return a stop watch that is running from now and reports in the given unit
	 */
	@Nonnull
	public static StopWatch newStartedInstance(TemporalUnit unit)
	{
		return new StopWatch(unit);
	}

	/**
	 * Stops the watch; later calls return the same figure.
	 *
	 * @return the whole number of units elapsed from the start until the first stop
	 */
	public synchronized long stop()
	{
		if (elapsedNanos < 0)
		{
			elapsedNanos = System.nanoTime() - start;
		}
		return Duration.ofNanos(elapsedNanos).dividedBy(unit.getDuration());
	}
}
