// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.desktop;

import java.nio.file.Path;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shortcuts and URI schemes of the desktop.
 */
public interface IOsDesktopService
{
	/**
	 * Creates or replaces a shortcut to a file.
	 *
	 * @param folder the folder that holds the shortcut
	 * @param relativePath the shortcut's path in the folder, without extension; may hold sub-folders
	 * @param log receives a line for each change
	 */
	void createFileShortcut(KnownFolder folder, String relativePath, Path target, @Nullable String description,
		@Nullable Path icon, @Nullable String args, @Nullable Path workingDirectory, boolean runAsAdmin,
		Consumer<String> log);

	/**
	 * Deletes a shortcut; one that does not exist is no error.
	 */
	void deleteFileShortcut(KnownFolder folder, String relativePath, Consumer<String> log);

	/**
	 * @return the URI scheme service of this OS
	 */
	@Nonnull
	IOsUriSchemeService getOsUriSchemeService();
}
