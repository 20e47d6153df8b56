// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.ring.support;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Registry of the ring tool's modules.
 */
public interface IRingCommandRegistry
{
	/**
	 * Registers modules. A module replaces the registration of the same name, architecture and version.
	 *
	 * @return the registrations that were replaced, in a set the caller may change
	 */
	@Nonnull
	Set<RingModuleRegistration> registerRingModules(Set<RingModuleRegistration> modules);

	/**
	 * Removes exactly these registrations; others are left alone.
	 */
	void unregisterRingModules(Set<RingModuleRegistration> modules);

	/**
	 * Removes the registrations of the named modules of that version and architecture.
	 */
	void unregisterRingModules(SemanticVersion version, Architecture architecture, Set<String> moduleNames);
}
