// Replacement of the maker's chassis library (com._1c.chassis.gears), which can't be had: only the members the installer logic calls.
package com._1c.chassis.gears.bytesize;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * A byte size that remembers the unit it was created with. Equal sizes have equal byte counts.
 */
@Immutable
public final class ByteSize
	implements Comparable<ByteSize>
{
	private final BigInteger quantity;
	private final ByteSizeUnit unit;

	private ByteSize(BigInteger quantity, ByteSizeUnit unit)
	{
		this.quantity = Objects.requireNonNull(quantity, "quantity");
		this.unit = Objects.requireNonNull(unit, "unit");
	}

	/**
	 * @return the size of the given quantity of the unit
	 */
	@Nonnull
	public static ByteSize from(BigInteger quantity, ByteSizeUnit unit)
	{
		return new ByteSize(quantity, unit);
	}

	/**
	 * @return the size of the given number of bytes
	 */
	@Nonnull
	public static ByteSize fromBytes(BigInteger bytes)
	{
		return new ByteSize(bytes, ByteSizeUnit.B);
	}

	@Nonnull
	public BigInteger toBytes()
	{
		return unit.toBytes(quantity);
	}

	/**
	 * @return the whole number of mebibytes, rounded down
	 */
	@Nonnull
	public BigInteger toMBytes()
	{
		return toBytes().shiftRight(20);
	}

	/**
	 * @return the size in the largest unit that holds at least one, with one fractional digit, e.g. "7.8 GB"
	 */
	@Nonnull
	public String toHumanReadableString()
	{
		BigInteger bytes = toBytes();
		ByteSizeUnit[] units = ByteSizeUnit.values();
		for (int i = units.length - 1; i > 0; i--)
		{
			BigInteger inUnit = units[i].toBytes(BigInteger.ONE);
			if (bytes.compareTo(inUnit) >= 0)
			{
				BigDecimal value = new BigDecimal(bytes).divide(new BigDecimal(inUnit), 1, RoundingMode.HALF_UP);
				return value.stripTrailingZeros().toPlainString() + ' ' + units[i].name();
			}
		}
		return bytes + " " + ByteSizeUnit.B.name();
	}

	@Override
	public int compareTo(ByteSize other)
	{
		return toBytes().compareTo(other.toBytes());
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ByteSize && toBytes().equals(((ByteSize) o).toBytes());
	}

	@Override
	public int hashCode()
	{
		return toBytes().hashCode();
	}

	@Override
	public String toString()
	{
		return quantity + " " + unit.name();
	}
}
