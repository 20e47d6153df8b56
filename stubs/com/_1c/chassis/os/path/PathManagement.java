// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.path;

import com._1c.chassis.os.SettingsFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Linux stand-in: the folders the installer adds to PATH are kept in the shell-sourceable file
 * {@code <installer.settings.dir>/path/system-path}, one line {@code PATH="$PATH:<dir>"} per folder
 * (with {@code \ " $ `} escaped by a backslash).
 */
public class PathManagement
	implements IPathManagement
{
	private static final String PREFIX = "PATH=\"$PATH:";
	private static final String SUFFIX = "\"";

	@Override
	public boolean add(Path dir, PathType type, Consumer<String> log)
	{
		return change(dir, true, log);
	}

	@Override
	public boolean remove(Path dir, PathType type, Consumer<String> log)
	{
		return change(dir, false, log);
	}

	private static synchronized boolean change(Path dir, boolean add, Consumer<String> log)
	{
		String folder = dir.toAbsolutePath().normalize().toString();
		if (folder.contains("\n") || folder.contains("\r"))
		{
			throw new PathManagementException("A folder with a line break cannot be put on PATH: " + folder);
		}
		Path file = SettingsFiles.resolve("path", "system-path");
		String line = PREFIX + escape(folder) + SUFFIX;
		try
		{
			List<String> lines = new ArrayList<>(SettingsFiles.readLines(file));
			if (lines.contains(line) == add)
			{
				return false;
			}
			if (add)
				lines.add(line);
			else
				lines.remove(line);
			SettingsFiles.writeLines(file, lines);
		}
		catch (IOException e)
		{
			throw new PathManagementException("Cannot update " + file + ": " + e.getMessage(), e);
		}
		log.accept((add ? "Added " + folder + " to" : "Removed " + folder + " from") + " PATH in " + file);
		return true;
	}

	private static String escape(String text)
	{
		return text.replaceAll("([\\\\\"$`])", "\\\\$1");
	}
}
