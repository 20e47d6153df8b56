// Replacement of the maker's chassis library (com._1c.chassis.gears), which can't be had: only the members the installer logic calls.
package com._1c.chassis.gears.frequency;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * A clock frequency, kept in hertz.
 */
@Immutable
public final class Frequency
	implements Comparable<Frequency>
{
	private static final String[] UNITS = { "Hz", "kHz", "MHz", "GHz" };

	private final long hertz;

	private Frequency(long hertz)
	{
		this.hertz = hertz;
	}

	/**
	 * @return the frequency of the given number of hertz
	 */
	@Nonnull
	public static Frequency fromHertz(long hertz)
	{
		return new Frequency(hertz);
	}

	/**
	 * @return the frequency in the largest unit that holds at least one, e.g. "2.4 GHz"
	 */
	@Nonnull
	public String toHumanReadableString()
	{
		int unit = 0;
		BigDecimal value = BigDecimal.valueOf(hertz);
		while (unit < UNITS.length - 1 && value.compareTo(BigDecimal.valueOf(1000)) >= 0)
		{
			value = value.divide(BigDecimal.valueOf(1000), 3, RoundingMode.HALF_UP);
			unit++;
		}
		return value.setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + ' ' + UNITS[unit];
	}

	@Override
	public int compareTo(Frequency other)
	{
		return Long.compare(hertz, other.hertz);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Frequency && ((Frequency) o).hertz == hertz;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(hertz);
	}

	@Override
	public String toString()
	{
		return toHumanReadableString();
	}
}
