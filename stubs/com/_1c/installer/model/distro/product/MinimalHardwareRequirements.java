// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.product;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.frequency.Frequency;

import javax.annotation.Nullable;

/**
 * Least hardware a product needs; {@code null} means not checked.
 *
 * @param memorySize least physical memory
 * @param frequency least maximal processor clock
 * @param cores least number of processors
 */
public record MinimalHardwareRequirements(@Nullable ByteSize memorySize, @Nullable Frequency frequency,
	@Nullable Integer cores)
{
}
