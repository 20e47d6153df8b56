// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.desktop;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

/**
 * Registers macOS application bundles with the launch services.
 */
public interface IMacosApplicationService
{
	/**
	 * Registers a bundle as an application handling the given URI schemes.
	 */
	void registerApplication(Path bundle, List<String> protocols, Consumer<String> log);

	/**
	 * Unregisters a bundle; one not registered is no error.
	 */
	void unregisterApplication(Path bundle, Consumer<String> log);
}
