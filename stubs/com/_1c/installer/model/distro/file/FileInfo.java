// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.file;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * A file of a product, component or installer in the distro.
 */
@Immutable
public final class FileInfo
{
	private final String path;
	private final String sha1;
	private final boolean executable;
	private final boolean modifiable;

	public FileInfo(String path, String sha1, boolean executable, boolean modifiable)
	{
		this.path = Objects.requireNonNull(path, "path");
		this.sha1 = Objects.requireNonNull(sha1, "sha1");
		this.executable = executable;
		this.modifiable = modifiable;
	}

	/**
	 * @return the manifest path: {@code /}-separated, relative to the product or component folder
	 */
	@Nonnull
	public String getPath()
	{
		return path;
	}

	/**
	 * @return SHA-1 of the content, 40 lower-case hex digits
	 */
	@Nonnull
	public String getSha1()
	{
		return sha1;
	}

	/**
	 * @return {@code true} if the file gets the executable bit
	 */
	public boolean isExecutable()
	{
		return executable;
	}

	/**
	 * @return {@code true} if the user may change the file, so that it is deleted only when unchanged
	 */
	public boolean isModifiable()
	{
		return modifiable;
	}

	@Override
	public String toString()
	{
		return path;
	}
}
