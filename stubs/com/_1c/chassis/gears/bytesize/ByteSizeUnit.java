// Replacement of the maker's chassis library (com._1c.chassis.gears), which can't be had: only the members the installer logic calls.
package com._1c.chassis.gears.bytesize;

import java.math.BigInteger;

import javax.annotation.Nonnull;

/**
 * Binary (1024-based) units of a byte size, smallest first.
 */
public enum ByteSizeUnit
{
	B, KB, MB, GB, TB, PB;

	/**
	 * @return the number of bytes in the given quantity of this unit
	 */
	@Nonnull
	public BigInteger toBytes(BigInteger quantity)
	{
		return quantity.shiftLeft(10 * ordinal());
	}
}
