// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.ring.support;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;

import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * A module registered with the ring tool: its name, the architecture and version of its component, and its file.
 */
@Immutable
public final class RingModuleRegistration
{
	private final String name;
	private final Architecture architecture;
	private final SemanticVersion version;
	private final Path file;

	public RingModuleRegistration(String name, Architecture architecture, SemanticVersion version, Path file)
	{
		this.name = Objects.requireNonNull(name, "name");
		this.architecture = Objects.requireNonNull(architecture, "architecture");
		this.version = Objects.requireNonNull(version, "version");
		this.file = Objects.requireNonNull(file, "file");
	}

	@Nonnull
	public String getName()
	{
		return name;
	}

	@Nonnull
	public Architecture getArchitecture()
	{
		return architecture;
	}

	@Nonnull
	public SemanticVersion getVersion()
	{
		return version;
	}

	/**
	 * @return the module file on the host
	 */
	@Nonnull
	public Path getFile()
	{
		return file;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof RingModuleRegistration))
			return false;
		RingModuleRegistration that = (RingModuleRegistration) o;
		return name.equals(that.name) && architecture == that.architecture && version.equals(that.version)
			&& file.equals(that.file);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(name, architecture, version, file);
	}

	@Override
	public String toString()
	{
		return name + ' ' + version + ' ' + architecture + ' ' + file;
	}
}
