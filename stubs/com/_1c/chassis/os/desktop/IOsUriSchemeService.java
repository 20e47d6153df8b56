// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.desktop;

import java.util.function.Consumer;

/**
 * Registers programs as handlers of URI schemes.
 */
public interface IOsUriSchemeService
{
	/**
	 * Registers a program as the handler of a scheme.
	 */
	void registerUriScheme(String protocol, UriSchemeRegistrationParameters parameters, Consumer<String> log);

	/**
	 * Registers the program of an existing shortcut as the handler of a scheme.
	 *
	 * @throws IllegalStateException if the shortcut does not exist
	 */
	void registerUriSchemeForShortcut(String protocol, KnownFolder folder, String relativePath, Consumer<String> log);

	/**
	 * Removes the handler of a scheme; a scheme with none is no error.
	 */
	void unregisterUriScheme(String protocol, Consumer<String> log);
}
