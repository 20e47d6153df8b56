// Plain stand-in for the ring tool's module registry of the host: keeps the registrations in the settings folder.
package com._1c.installer.ring.support;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.chassis.os.SettingsFiles;
import com._1c.packaging.model.shared.Architecture;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IRingCommandRegistry} that keeps the registrations in the file {@code ring/registry.txt} of the settings
 * folder ({@link SettingsFiles}): one registration a line, {@code name<TAB>architecture<TAB>version<TAB>file}.
 */
@ThreadSafe
public class RingCommandRegistry
	implements IRingCommandRegistry
{
	private static final Object LOCK = new Object();

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	@Nonnull
	public Set<RingModuleRegistration> registerRingModules(Set<RingModuleRegistration> modules)
	{
		synchronized (LOCK)
		{
			Set<RingModuleRegistration> registrations = read();
			Set<RingModuleRegistration> replaced = new HashSet<>();
			for (RingModuleRegistration module : modules)
			{
				for (RingModuleRegistration registration : registrations)
				{
					if (registration.getName().equals(module.getName())
						&& registration.getArchitecture() == module.getArchitecture()
						&& registration.getVersion().equals(module.getVersion()) && !registration.equals(module))
					{
						replaced.add(registration);
					}
				}
			}
			registrations.removeAll(replaced);
			registrations.addAll(modules);
			write(registrations);
			logger.info("Ring modules registered: {}, replaced: {}", modules, replaced);
			return replaced;
		}
	}

	@Override
	public void unregisterRingModules(Set<RingModuleRegistration> modules)
	{
		synchronized (LOCK)
		{
			Set<RingModuleRegistration> registrations = read();
			if (registrations.removeAll(modules))
			{
				write(registrations);
			}
			logger.info("Ring modules unregistered: {}", modules);
		}
	}

	@Override
	public void unregisterRingModules(SemanticVersion version, Architecture architecture, Set<String> moduleNames)
	{
		synchronized (LOCK)
		{
			Set<RingModuleRegistration> registrations = read();
			if (registrations.removeIf(r -> r.getVersion().equals(version) && r.getArchitecture() == architecture
				&& moduleNames.contains(r.getName())))
			{
				write(registrations);
			}
			logger.info("Ring modules {} {} {} unregistered", moduleNames, version, architecture);
		}
	}

	private static Path registryFile()
	{
		return SettingsFiles.resolve("ring", "registry.txt");
	}

	private static Set<RingModuleRegistration> read()
	{
		Path file = registryFile();
		Set<RingModuleRegistration> registrations = new LinkedHashSet<>();
		try
		{
			for (String line : SettingsFiles.readLines(file))
			{
				if (line.isEmpty())
				{
					continue;
				}
				String[] fields = line.split("\t", 4);
				if (fields.length != 4)
				{
					throw new IllegalStateException("Bad line in " + file + ": " + line);
				}
				registrations.add(new RingModuleRegistration(fields[0],
					Architecture.valueOf(fields[1].toUpperCase(Locale.ROOT)), SemanticVersion.parse(fields[2]),
					Paths.get(fields[3])));
			}
			return registrations;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Can't read " + file, e);
		}
	}

	private static void write(Set<RingModuleRegistration> registrations)
	{
		Path file = registryFile();
		List<String> lines = new ArrayList<>();
		for (RingModuleRegistration r : registrations)
		{
			lines.add(r.getName() + '\t' + r.getArchitecture().getName() + '\t' + r.getVersion() + '\t' + r.getFile());
		}
		try
		{
			SettingsFiles.writeLines(file, lines);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Can't write " + file, e);
		}
	}
}
