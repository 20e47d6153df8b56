// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.info;

import com._1c.chassis.gears.versions.SemanticVersion;

import javax.annotation.Nonnull;

/**
 * Facts about the running installer.
 */
public interface IInstallerInfoService
{
	/**
	 * @return the version of the running installer
	 */
	@Nonnull
	SemanticVersion getVersion();
}
