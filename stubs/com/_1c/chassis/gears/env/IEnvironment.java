// Replacement of the maker's chassis library (com._1c.chassis.gears), which can't be had: only the members the installer logic calls.
package com._1c.chassis.gears.env;

import javax.annotation.Nonnull;

/**
 * The host the program runs on.
 */
public interface IEnvironment
{
	/**
	 * @return the operating system family
	 */
	@Nonnull
	OsType getOsType();

	/**
	 * @return the architecture of the running process
	 * @throws UnsupportedArchitectureException if it has no {@link Architecture}
	 */
	@Nonnull
	Architecture getArchitecture();

	/**
	 * @return the architecture of the operating system
	 * @throws UnsupportedArchitectureException if it has no {@link Architecture}
	 */
	@Nonnull
	Architecture getOsArchitecture();
}
