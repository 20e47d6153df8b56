// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * A ring module of a component: its name and its file, relative to the component folder.
 */
@Immutable
public final class RingModuleInfo
{
	private final String name;
	private final Path file;

	public RingModuleInfo(String name, Path file)
	{
		this.name = Objects.requireNonNull(name, "name");
		this.file = Objects.requireNonNull(file, "file");
	}

	@Nonnull
	public String getName()
	{
		return name;
	}

	@Nonnull
	public Path getFile()
	{
		return file;
	}
}
