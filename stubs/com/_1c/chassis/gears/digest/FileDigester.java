// Replacement of the maker's chassis library (com._1c.chassis.gears), which can't be had: only the members the installer logic calls.
package com._1c.chassis.gears.digest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.annotation.Nonnull;

/**
 * Computes SHA-1 digests of files as 40 lower-case hex characters.
 */
public class FileDigester
{
	private static final int BUFFER_SIZE = 64 * 1024;

	/**
	 * Digests a file, checking for interruption between reads.
	 *
	 * @throws InterruptedException if the thread is interrupted meanwhile (the interrupt flag is cleared)
	 */
	@Nonnull
	public String digestFile(Path file) throws IOException, InterruptedException
	{
		MessageDigest digest = sha1();
		byte[] buffer = new byte[BUFFER_SIZE];
		try (InputStream in = Files.newInputStream(file))
		{
			for (int read; (read = in.read(buffer)) != -1;)
			{
				if (Thread.interrupted())
				{
					throw new InterruptedException("Interrupted while digesting " + file);
				}
				digest.update(buffer, 0, read);
			}
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	/**
	 * Digests a file, ignoring interruption.
	 */
	@Nonnull
	public String digestFileUninterruptibly(Path file) throws IOException
	{
		MessageDigest digest = sha1();
		byte[] buffer = new byte[BUFFER_SIZE];
		try (InputStream in = Files.newInputStream(file))
		{
			for (int read; (read = in.read(buffer)) != -1;)
			{
				digest.update(buffer, 0, read);
			}
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	private static MessageDigest sha1()
	{
		try
		{
			return MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("SHA-1 is not available", e);
		}
	}
}
