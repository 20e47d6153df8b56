// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.installed;

import com._1c.chassis.gears.bytesize.ByteSize;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;

/**
 * Disk space an installation needs and the space there is.
 */
@Immutable
public final class DiskConsumption
{
	private final ByteSize required;
	private final ByteSize available;

	/**
	 * @param required the space the installation needs
	 * @param available the usable space of the products home
	 */
	public DiskConsumption(ByteSize required, ByteSize available)
	{
		this.required = Objects.requireNonNull(required, "required");
		this.available = Objects.requireNonNull(available, "available");
	}

	/**
	 * @return the space the installation needs
	 */
	public ByteSize getRequired()
	{
		return required;
	}

	/**
	 * @return the usable space of the products home
	 */
	public ByteSize getAvailable()
	{
		return available;
	}

	/**
	 * @return {@code true} if the needed space is not more than the usable space
	 */
	public boolean isEnoughSpace()
	{
		return required.compareTo(available) <= 0;
	}

	@Override
	public String toString()
	{
		return "required " + required.toHumanReadableString() + ", available " + available.toHumanReadableString();
	}
}
