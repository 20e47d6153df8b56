// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.model.shared;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Operating system of a distro, product or component. Its text form is the lower-case name, e.g. "linux".
 */
public enum OsType
{
	WINDOWS, LINUX, MAC_OS;

	/**
	 * @return the OS type of the given chassis OS type
	 */
	@Nonnull
	public static OsType fromGears(com._1c.chassis.gears.env.OsType osType)
	{
		return valueOf(osType.name());
	}

	@Override
	public String toString()
	{
		return name().toLowerCase(Locale.ROOT);
	}
}
