// Replacement of the maker's chassis library (com._1c.chassis.gears), which can't be had: only the members the installer logic calls.
package com._1c.chassis.gears.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;

/**
 * File utilities.
 */
public final class FileUtil
{
	private FileUtil()
	{
	}

	/**
	 * Deletes a file, or a directory with all its content. A missing path is no error. Symbolic links are deleted,
	 * never followed.
	 *
	 * @param attempts how many times to try, at least once
	 * @param delay the pause between attempts
	 * @throws IOException the failure of the last attempt
	 * @throws InterruptedIOException if interrupted while pausing; the interrupt flag is kept
	 */
	public static void delete(Path path, int attempts, long delay, TimeUnit unit) throws IOException
	{
		IOException failure = null;
		for (int attempt = 0; attempt < Math.max(1, attempts); attempt++)
		{
			if (failure != null)
			{
				pause(delay, unit, failure);
			}
			try
			{
				deleteRecursively(path);
				return;
			}
			catch (IOException e)
			{
				failure = e;
			}
		}
		throw failure;
	}

	private static void pause(long delay, TimeUnit unit, IOException failure) throws InterruptedIOException
	{
		try
		{
			unit.sleep(delay);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			InterruptedIOException interrupted = new InterruptedIOException("Interrupted while deleting: "
				+ failure.getMessage());
			interrupted.addSuppressed(failure);
			throw interrupted;
		}
	}

	private static void deleteRecursively(Path path) throws IOException
	{
		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS))
		{
			return;
		}
		Files.walkFileTree(path, new SimpleFileVisitor<>()
		{
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
			{
				Files.deleteIfExists(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException
			{
				if (exc instanceof NoSuchFileException)
				{
					return FileVisitResult.CONTINUE;
				}
				throw exc;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
			{
				if (exc != null)
				{
					throw exc;
				}
				Files.deleteIfExists(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}
}
