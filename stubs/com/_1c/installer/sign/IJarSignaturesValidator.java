// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.sign;

import com._1c.installer.model.distro.sign.ArchiveSignatureStatus;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * Checks the signatures of jar archives.
 */
public interface IJarSignaturesValidator
{
	/**
	 * @param jarFile the archive
	 * @return OK if the archive is signed and every entry matches its signature, else a warning with the reason
	 */
	@Nonnull
	ArchiveSignatureStatus validate(Path jarFile);
}
