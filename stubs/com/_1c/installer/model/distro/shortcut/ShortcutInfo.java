// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.shortcut;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * A shortcut of a product, component or installer. Paths are relative to its owner's folder; texts may hold
 * {@code #{...}} templates.
 */
@Immutable
public final class ShortcutInfo
{
	private final String id;
	private final KnownFolder knownFolder;
	private final String path;
	private final String target;
	private final String args;
	private final String workingDirectory;
	private final String icon;
	private final String description;
	private final boolean runAsAdmin;

	public ShortcutInfo(String id, KnownFolder knownFolder, String path, String target, @Nullable String args,
		@Nullable String workingDirectory, @Nullable String icon, String description, boolean runAsAdmin)
	{
		this.id = Objects.requireNonNull(id, "id");
		this.knownFolder = Objects.requireNonNull(knownFolder, "knownFolder");
		this.path = Objects.requireNonNull(path, "path");
		this.target = Objects.requireNonNull(target, "target");
		this.args = args;
		this.workingDirectory = workingDirectory;
		this.icon = icon;
		this.description = Objects.requireNonNull(description, "description");
		this.runAsAdmin = runAsAdmin;
	}

	/**
	 * @return the id that URI schemes refer to
	 */
	@Nonnull
	public String getId()
	{
		return id;
	}

	@Nonnull
	public KnownFolder getKnownFolder()
	{
		return knownFolder;
	}

	/**
	 * @return the shortcut's path inside the known folder
	 */
	@Nonnull
	public String getPath()
	{
		return path;
	}

	/**
	 * @return the file the shortcut starts
	 */
	@Nonnull
	public String getTarget()
	{
		return target;
	}

	@Nullable
	public String getArgs()
	{
		return args;
	}

	@Nullable
	public String getWorkingDirectory()
	{
		return workingDirectory;
	}

	@Nullable
	public String getIcon()
	{
		return icon;
	}

	@Nonnull
	public String getDescription()
	{
		return description;
	}

	public boolean isRunAsAdmin()
	{
		return runAsAdmin;
	}

	@Override
	public String toString()
	{
		return id + " (" + knownFolder + '/' + path + " -> " + target + ')';
	}
}
