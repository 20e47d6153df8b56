// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.desktop;

import com._1c.chassis.os.SettingsFiles;

import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Where the Linux stand-in keeps freedesktop .desktop files, and how their values are written:
 * {@link KnownFolder#DESKTOP} is {@code <installer.settings.dir>/desktop}, {@link KnownFolder#PROGRAMS} is
 * {@code <installer.settings.dir>/applications}.
 */
final class DesktopEntries
{
	static final String GROUP = "[Desktop Entry]";

	private DesktopEntries()
	{
	}

	@Nonnull
	static Path applications()
	{
		return SettingsFiles.resolve("applications");
	}

	@Nonnull
	static Path folder(KnownFolder folder)
	{
		return folder == KnownFolder.DESKTOP ? SettingsFiles.resolve("desktop") : applications();
	}

	/**
	 * @return {@code <folder>/<relativePath>.desktop}
	 * @throws IllegalArgumentException if the path leads out of the folder
	 */
	@Nonnull
	static Path shortcutFile(KnownFolder folder, String relativePath)
	{
		Path base = folder(folder);
		Path file = base.resolve(relativePath.replace('\\', '/') + ".desktop").normalize();
		if (!file.startsWith(base) || file.getParent() == null)
		{
			throw new IllegalArgumentException("Shortcut path \"" + relativePath + "\" leads out of " + base);
		}
		return file;
	}

	/**
	 * @return the desktop file ID: the path under the applications folder with '/' turned to '-', else the file name
	 */
	@Nonnull
	static String id(Path file)
	{
		Path applications = applications();
		return file.startsWith(applications) ? applications.relativize(file).toString().replace('/', '-')
			: file.getFileName().toString();
	}

	/**
	 * @return the Exec value running the target with the arguments (written as given)
	 */
	@Nonnull
	static String exec(Path target, @Nullable String args)
	{
		String quoted = '"' + target.toString().replaceAll("([\"`$\\\\])", "\\\\$1").replace("%", "%%") + '"';
		return args == null || args.isBlank() ? quoted : quoted + ' ' + args.trim();
	}

	/**
	 * @return the text escaped as a .desktop string value
	 */
	@Nonnull
	static String value(String text)
	{
		return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t").replace("\r", "\\r");
	}
}
