// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.hw;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.frequency.Frequency;

import javax.annotation.Nonnull;

/**
 * Hardware of the host.
 */
public interface IHardwareProfile
{
	/**
	 * @return the installed memory
	 */
	@Nonnull
	ByteSize getPhysicalMemorySize() throws HardwareProfileException;

	/**
	 * @return the highest clock frequency of the processors
	 */
	@Nonnull
	Frequency getMaxProcessorClockFrequency() throws HardwareProfileException;

	/**
	 * @return the number of processor cores available
	 */
	int getNumberOfProcessors() throws HardwareProfileException;
}
