// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.info;

import com._1c.chassis.gears.versions.SemanticVersion;

import javax.annotation.Nonnull;

/**
 * {@link IInstallerInfoService} that takes the version from the system property {@value #VERSION_PROPERTY}
 * (default {@value #DEFAULT_VERSION}).
 */
public class InstallerInfoService
	implements IInstallerInfoService
{
	private static final String VERSION_PROPERTY = "installer.version";
	private static final String DEFAULT_VERSION = "1.0.0";

	@Override
	@Nonnull
	public SemanticVersion getVersion()
	{
		return SemanticVersion.parse(System.getProperty(VERSION_PROPERTY, DEFAULT_VERSION));
	}
}
