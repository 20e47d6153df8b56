// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.model.shared;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Architecture of a distro, product or component. Its text form is the lower-case name, e.g. "x86_64".
 */
public enum Architecture
{
	X86, X86_64, AARCH64;

	/**
	 * @return the lower-case name
	 */
	@Nonnull
	public String getName()
	{
		return name().toLowerCase(Locale.ROOT);
	}

	/**
	 * @return the architecture of the given chassis architecture
	 */
	@Nonnull
	public static Architecture fromGears(com._1c.chassis.gears.env.Architecture architecture)
	{
		return valueOf(architecture.name());
	}

	/**
	 * @return the chassis architecture of this one
	 */
	@Nonnull
	public com._1c.chassis.gears.env.Architecture toGears()
	{
		return com._1c.chassis.gears.env.Architecture.valueOf(name());
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
