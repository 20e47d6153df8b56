// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.installer;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.InstallerFeature;

import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Inventory features an installer understands.
 */
public final class InstallerFeatures
{
	private InstallerFeatures()
	{
	}

	/**
	 * This replacement installer understands every feature the inventory library has, whatever its version.
	 *
	 * @param installerVersion the installer's version
	 * @return the names of the inventory features an installer of that version understands
	 */
	@Nonnull
	public static Set<String> getFeatures(SemanticVersion installerVersion)
	{
		return InstallerFeature.getSupportedFeatures().stream()
			.map(InstallerFeature::getName)
			.collect(Collectors.toSet());
	}
}
