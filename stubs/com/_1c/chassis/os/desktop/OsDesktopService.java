// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.desktop;

import com._1c.chassis.os.SettingsFiles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Linux stand-in: a shortcut is a freedesktop .desktop file {@code <folder>/<relativePath>.desktop} in the folder
 * its {@link KnownFolder} stands for (see {@link DesktopEntries}).
 */
public class OsDesktopService
	implements IOsDesktopService
{
	private static final IOsUriSchemeService URI_SCHEMES = new LinuxUriSchemeService();

	@Override
	public void createFileShortcut(KnownFolder folder, String relativePath, Path target,
		@Nullable String description, @Nullable Path icon, @Nullable String args, @Nullable Path workingDirectory,
		boolean runAsAdmin, Consumer<String> log)
	{
		Path file = DesktopEntries.shortcutFile(folder, relativePath);
		String name = file.getFileName().toString();
		List<String> lines = new ArrayList<>(List.of(DesktopEntries.GROUP, "Type=Application",
			"Name=" + DesktopEntries.value(name.substring(0, name.length() - ".desktop".length()))));
		if (description != null && !description.isBlank())
			lines.add("Comment=" + DesktopEntries.value(description));
		lines.add("Exec=" + DesktopEntries.value(DesktopEntries.exec(target, args)));
		if (workingDirectory != null)
			lines.add("Path=" + DesktopEntries.value(workingDirectory.toString()));
		if (icon != null)
			lines.add("Icon=" + DesktopEntries.value(icon.toString()));
		lines.add("Terminal=false");
		try
		{
			SettingsFiles.writeLines(file, lines);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Cannot write shortcut " + file, e);
		}
		log.accept("Created shortcut " + file + " to " + target);
		if (runAsAdmin)
			log.accept("Shortcut " + file + ": running as administrator is not supported on Linux");
	}

	@Override
	public void deleteFileShortcut(KnownFolder folder, String relativePath, Consumer<String> log)
	{
		Path file = DesktopEntries.shortcutFile(folder, relativePath);
		Path base = DesktopEntries.folder(folder);
		try
		{
			if (!Files.deleteIfExists(file))
				return;
			for (Path dir = file.getParent(); !dir.equals(base); dir = dir.getParent())
			{
				Files.delete(dir);
			}
		}
		catch (DirectoryNotEmptyException e)
		{
			// the sub-folder holds other shortcuts
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Cannot delete shortcut " + file, e);
		}
		log.accept("Deleted shortcut " + file);
	}

	@Nonnull
	@Override
	public IOsUriSchemeService getOsUriSchemeService()
	{
		return URI_SCHEMES;
	}
}
