// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.model.shared;

import com._1c.chassis.gears.versions.SemanticVersion;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Key of a distro: id, version, OS type and architecture.
 */
@Immutable
public final class DistroKey
{
	private final String id;
	private final SemanticVersion version;
	private final OsType osType;
	private final Architecture architecture;

	public DistroKey(String id, SemanticVersion version, OsType osType, Architecture architecture)
	{
		this.id = Objects.requireNonNull(id, "id");
		this.version = Objects.requireNonNull(version, "version");
		this.osType = Objects.requireNonNull(osType, "osType");
		this.architecture = Objects.requireNonNull(architecture, "architecture");
	}

	@Nonnull
	public String getId()
	{
		return id;
	}

	@Nonnull
	public SemanticVersion getVersion()
	{
		return version;
	}

	@Nonnull
	public OsType getOsType()
	{
		return osType;
	}

	@Nonnull
	public Architecture getArchitecture()
	{
		return architecture;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof DistroKey))
			return false;
		DistroKey that = (DistroKey) o;
		return id.equals(that.id) && version.equals(that.version) && osType == that.osType
			&& architecture == that.architecture;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(id, version, osType, architecture);
	}

	@Override
	public String toString()
	{
		return id + ' ' + version + ' ' + osType + ' ' + architecture;
	}
}
