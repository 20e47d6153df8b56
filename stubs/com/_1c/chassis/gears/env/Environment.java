// Replacement of the maker's chassis library (com._1c.chassis.gears), which can't be had: only the members the installer logic calls.
package com._1c.chassis.gears.env;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * The real host, read from the system properties {@code os.name} and {@code os.arch}. The system property
 * {@code installer.os.type} (WINDOWS, LINUX or MAC_OS) overrides the OS type.
 */
public class Environment
	implements IEnvironment
{
	/**
	 * System property that names the OS type to use instead of the real one.
	 */
	public static final String OS_TYPE_PROPERTY = "installer.os.type";

	@Nonnull
	@Override
	public OsType getOsType()
	{
		String forced = System.getProperty(OS_TYPE_PROPERTY);
		if (forced != null && !forced.isBlank())
		{
			try
			{
				return OsType.valueOf(forced.trim().toUpperCase(Locale.ROOT));
			}
			catch (IllegalArgumentException e)
			{
				throw new IllegalStateException("System property " + OS_TYPE_PROPERTY + " is \"" + forced
					+ "\", not one of WINDOWS, LINUX, MAC_OS", e);
			}
		}
		String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (name.startsWith("windows"))
			return OsType.WINDOWS;
		if (name.startsWith("mac") || name.startsWith("darwin"))
			return OsType.MAC_OS;
		if (name.startsWith("linux"))
			return OsType.LINUX;
		throw new IllegalStateException("Unsupported operating system \"" + System.getProperty("os.name") + '"');
	}

	@Nonnull
	@Override
	public Architecture getArchitecture()
	{
		String arch = System.getProperty("os.arch", "");
		switch (arch.toLowerCase(Locale.ROOT))
		{
		case "x86_64":
		case "amd64":
			return Architecture.X86_64;
		case "x86":
		case "i386":
		case "i486":
		case "i586":
		case "i686":
			return Architecture.X86;
		case "aarch64":
		case "arm64":
			return Architecture.AARCH64;
		default:
			throw new UnsupportedArchitectureException("Unsupported processor architecture \"" + arch
				+ "\": supported are x86, x86_64 and aarch64.");
		}
	}

	@Nonnull
	@Override
	public Architecture getOsArchitecture()
	{
		return getArchitecture();
	}
}
