// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.sign;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Outcome of the signature check of one archive of the distro.
 */
@Immutable
public final class ArchiveSignatureStatus
{
	private static final ArchiveSignatureStatus OK = new ArchiveSignatureStatus(null);

	private final String warning;

	private ArchiveSignatureStatus(@Nullable String warning)
	{
		this.warning = warning;
	}

	/**
	 * @return the status of a validly signed archive
	 */
	@Nonnull
	public static ArchiveSignatureStatus ok()
	{
		return OK;
	}

	/**
	 * @return the status of an unsigned archive or one whose signature fails, with the reason
	 */
	@Nonnull
	public static ArchiveSignatureStatus warning(String reason)
	{
		return new ArchiveSignatureStatus(Objects.requireNonNull(reason, "reason"));
	}

	/**
	 * @return {@code true} if the archive is not signed or its signature fails
	 */
	public boolean hasSignatureWarning()
	{
		return warning != null;
	}

	@Override
	public String toString()
	{
		return warning == null ? "signature OK" : warning;
	}
}
