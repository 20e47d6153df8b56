// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * What the inventory knows of an installed file: its digest, its type and whether the user may change it.
 */
@Immutable
public final class InstalledFileMeta
{
	private final String sha1;
	private final FileType type;
	private final boolean modifiable;

	InstalledFileMeta(String sha1, FileType type, boolean modifiable)
	{
		this.sha1 = Objects.requireNonNull(sha1, "sha1");
		this.type = Objects.requireNonNull(type, "type");
		this.modifiable = modifiable;
	}

	/**
	 * @return the SHA-1 digest of the file as installed, in hex
	 */
	@Nonnull
	public String getSha1()
	{
		return sha1;
	}

	/**
	 * @return {@code true} if the user may change the file, so it is deleted only while unchanged
	 */
	public boolean isModifiable()
	{
		return modifiable;
	}

	FileType getType()
	{
		return type;
	}
}
