// Plain stand-in for the macOS application registry (LaunchServices) of the host: keeps registered bundles in a file of the settings folder.
package com._1c.chassis.os.desktop;

import com._1c.chassis.os.SettingsFiles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Stand-in for the macOS launch services: registered bundles are kept in
 * {@code <installer.settings.dir>/macos/applications}, one line {@code <bundle path><TAB><scheme>,<scheme>...}
 * per bundle.
 */
public class MacosApplicationService
	implements IMacosApplicationService
{
	@Override
	public void registerApplication(Path bundle, List<String> protocols, Consumer<String> log)
	{
		String path = bundle.toAbsolutePath().normalize().toString();
		update(path, path + '\t' + String.join(",", protocols));
		log.accept("Registered application " + path + " for URI schemes " + protocols);
	}

	@Override
	public void unregisterApplication(Path bundle, Consumer<String> log)
	{
		String path = bundle.toAbsolutePath().normalize().toString();
		if (update(path, null))
			log.accept("Unregistered application " + path);
	}

	/**
	 * Replaces the bundle's line by the given one, or removes it.
	 *
	 * @return {@code true} if the bundle had a line
	 */
	private static synchronized boolean update(String path, @Nullable String line)
	{
		Path file = SettingsFiles.resolve("macos", "applications");
		try
		{
			List<String> lines = SettingsFiles.readLines(file);
			List<String> others = lines.stream().filter(l -> !l.startsWith(path + '\t')).collect(Collectors.toList());
			boolean had = others.size() < lines.size();
			if (line != null)
				others.add(line);
			if (had || line != null)
				SettingsFiles.writeLines(file, others);
			return had;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Cannot update " + file, e);
		}
	}
}
