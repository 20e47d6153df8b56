// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.component;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * A module of a component that is registered with the ring tool.
 */
@Immutable
public final class ComponentRingModule
{
	private final String name;
	private final String file;

	public ComponentRingModule(String name, String file)
	{
		this.name = Objects.requireNonNull(name, "name");
		this.file = Objects.requireNonNull(file, "file");
	}

	@Nonnull
	public String getName()
	{
		return name;
	}

	/**
	 * @return the manifest path of the module file
	 */
	@Nonnull
	public String getFile()
	{
		return file;
	}

	@Override
	public String toString()
	{
		return name + " (" + file + ')';
	}
}
