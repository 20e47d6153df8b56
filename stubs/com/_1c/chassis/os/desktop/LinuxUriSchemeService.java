// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.desktop;

import com._1c.chassis.os.SettingsFiles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Linux stand-in: a scheme is handled by a .desktop file with {@code MimeType=x-scheme-handler/<scheme>;}, made the
 * default in {@code <installer.settings.dir>/applications/mimeapps.list} under {@code [Default Applications]}.
 * A handler without a shortcut is the hidden {@code <installer.settings.dir>/applications/<scheme>-handler.desktop}.
 */
public class LinuxUriSchemeService
	implements IOsUriSchemeService
{
	private static final String DEFAULTS = "[Default Applications]";

	@Override
	public synchronized void registerUriScheme(String protocol, UriSchemeRegistrationParameters parameters,
		Consumer<String> log)
	{
		String scheme = scheme(protocol);
		Path handler = DesktopEntries.applications().resolve(scheme + "-handler.desktop");
		String exec = DesktopEntries.exec(parameters.getTargetFilePath(), parameters.getArgs());
		if (!exec.contains("%u") && !exec.contains("%U"))
			exec += " %u";
		String name = parameters.getName() == null ? scheme + " URI handler" : parameters.getName();
		List<String> lines = new ArrayList<>(List.of(DesktopEntries.GROUP, "Type=Application",
			"Name=" + DesktopEntries.value(name), "Exec=" + DesktopEntries.value(exec)));
		if (parameters.getIconPath() != null)
			lines.add("Icon=" + DesktopEntries.value(parameters.getIconPath().toString()));
		lines.addAll(List.of("NoDisplay=true", "Terminal=false", "MimeType=" + mimeType(scheme) + ';'));
		try
		{
			SettingsFiles.writeLines(handler, lines);
			setDefault(mimeType(scheme), DesktopEntries.id(handler));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Cannot register URI scheme " + scheme, e);
		}
		log.accept("Registered URI scheme " + scheme + " to " + parameters.getTargetFilePath() + " by " + handler);
	}

	@Override
	public synchronized void registerUriSchemeForShortcut(String protocol, KnownFolder folder, String relativePath,
		Consumer<String> log)
	{
		String scheme = scheme(protocol);
		Path shortcut = DesktopEntries.shortcutFile(folder, relativePath);
		if (!Files.isRegularFile(shortcut))
		{
			throw new IllegalStateException("Cannot register URI scheme " + scheme + ": no shortcut " + shortcut);
		}
		try
		{
			List<String> lines = new ArrayList<>(SettingsFiles.readLines(shortcut));
			if (addMimeType(lines, mimeType(scheme)))
				SettingsFiles.writeLines(shortcut, lines);
			setDefault(mimeType(scheme), DesktopEntries.id(shortcut));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Cannot register URI scheme " + scheme, e);
		}
		log.accept("Registered URI scheme " + scheme + " to shortcut " + shortcut);
	}

	@Override
	public synchronized void unregisterUriScheme(String protocol, Consumer<String> log)
	{
		String scheme = scheme(protocol);
		try
		{
			String handler = setDefault(mimeType(scheme), null);
			boolean deleted = Files.deleteIfExists(DesktopEntries.applications().resolve(scheme + "-handler.desktop"));
			if (handler != null || deleted)
				log.accept("Unregistered URI scheme " + scheme + (handler == null ? "" : " from " + handler));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Cannot unregister URI scheme " + scheme, e);
		}
	}

	private static String scheme(String protocol)
	{
		if (!protocol.matches("[A-Za-z][A-Za-z0-9+.-]*"))
		{
			throw new IllegalArgumentException("Not a URI scheme: \"" + protocol + '"');
		}
		return protocol.toLowerCase(Locale.ROOT);
	}

	private static String mimeType(String scheme)
	{
		return "x-scheme-handler/" + scheme;
	}

	/**
	 * Adds the MIME type to the MimeType key of the [Desktop Entry] group.
	 *
	 * @return {@code true} if the lines changed
	 */
	private static boolean addMimeType(List<String> lines, String mimeType)
	{
		int end = lines.indexOf(DesktopEntries.GROUP) + 1;
		while (end < lines.size() && !lines.get(end).startsWith("["))
		{
			String line = lines.get(end);
			if (line.startsWith("MimeType="))
			{
				if (Arrays.asList(line.substring("MimeType=".length()).split(";")).contains(mimeType))
					return false;
				lines.set(end, line + (line.endsWith(";") || line.endsWith("=") ? "" : ";") + mimeType + ';');
				return true;
			}
			end++;
		}
		while (end > 0 && lines.get(end - 1).isBlank())
			end--;
		lines.add(end, "MimeType=" + mimeType + ';');
		return true;
	}

	/**
	 * Sets or removes the default application of a MIME type in mimeapps.list.
	 *
	 * @param id the desktop file ID, {@code null} to remove
	 * @return the desktop file ID it had before, if any
	 */
	@Nullable
	private static String setDefault(String mimeType, @Nullable String id) throws IOException
	{
		Path file = DesktopEntries.applications().resolve("mimeapps.list");
		List<String> lines = new ArrayList<>(SettingsFiles.readLines(file));
		int start = lines.indexOf(DEFAULTS);
		if (start < 0)
		{
			if (id == null)
				return null;
			lines.add(DEFAULTS);
			start = lines.size() - 1;
		}
		int end = start + 1;
		String previous = null;
		for (; end < lines.size() && !lines.get(end).startsWith("["); end++)
		{
			if (lines.get(end).startsWith(mimeType + '='))
			{
				previous = lines.remove(end).substring(mimeType.length() + 1);
				break;
			}
		}
		if (id != null)
		{
			while (end > start + 1 && lines.get(end - 1).isBlank())
				end--;
			lines.add(end, mimeType + '=' + id);
		}
		if (id != null || previous != null)
			SettingsFiles.writeLines(file, lines);
		return previous;
	}
}
