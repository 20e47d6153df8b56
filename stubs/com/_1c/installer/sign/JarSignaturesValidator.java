// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.sign;

import com._1c.installer.model.distro.sign.ArchiveSignatureStatus;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.annotation.Nonnull;

/**
 * {@link IJarSignaturesValidator} that verifies jar signatures with the JDK: the archive must hold a signature file
 * and every entry outside {@code META-INF/} must be signed and match its digest. Any signer will do: there is no
 * trust anchor.
 */
public class JarSignaturesValidator
	implements IJarSignaturesValidator
{
	private static final String META_INF = "META-INF/";

	@Override
	@Nonnull
	public ArchiveSignatureStatus validate(Path jarFile)
	{
		try (JarFile jar = new JarFile(jarFile.toFile(), true))
		{
			boolean hasSignatureFile = false;
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements())
			{
				JarEntry entry = entries.nextElement();
				String name = entry.getName();
				// the signers are known only once the entry has been read to its end
				try (InputStream in = jar.getInputStream(entry))
				{
					while (in.read(buffer) >= 0)
					{
						// read on
					}
				}
				if (name.startsWith(META_INF))
				{
					hasSignatureFile |= name.indexOf('/', META_INF.length()) < 0
						&& name.toUpperCase(Locale.ROOT).endsWith(".SF");
				}
				else if (!entry.isDirectory() && entry.getCodeSigners() == null)
				{
					return ArchiveSignatureStatus.warning(jarFile + ": entry " + name + " is not signed");
				}
			}
			if (!hasSignatureFile)
			{
				return ArchiveSignatureStatus.warning(jarFile + " is not signed");
			}
			return ArchiveSignatureStatus.ok();
		}
		catch (SecurityException e)
		{
			return ArchiveSignatureStatus.warning(jarFile + ": signature check failed: " + e.getMessage());
		}
		catch (IOException e)
		{
			return ArchiveSignatureStatus.warning(jarFile + " can't be read: " + e);
		}
	}
}
