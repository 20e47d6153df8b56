// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The folder where the stand-ins of OS services keep their state, and plain reading and writing of its text files.
 * The folder is the system property {@code installer.settings.dir}, by default {@code /var/lib/1c-enterprise-installer/settings}.
 */
public final class SettingsFiles
{
	/**
	 * System property naming the folder.
	 */
	public static final String SETTINGS_DIR_PROPERTY = "installer.settings.dir";

	private SettingsFiles()
	{
	}

	/**
	 * @return the given path under the settings folder, read now from the system property
	 */
	@Nonnull
	public static Path resolve(String first, String... more)
	{
		String dir = System.getProperty(SETTINGS_DIR_PROPERTY);
		Path root = dir == null || dir.isBlank()
			? Paths.get("/var/lib/1c-enterprise-installer/settings") : Paths.get(dir);
		return root.toAbsolutePath().resolve(Paths.get(first, more)).normalize();
	}

	/**
	 * @return the lines of a UTF-8 file, none if it is missing
	 */
	@Nonnull
	public static List<String> readLines(Path file) throws IOException
	{
		try
		{
			return Files.readAllLines(file, StandardCharsets.UTF_8);
		}
		catch (NoSuchFileException e)
		{
			return List.of();
		}
	}

	/**
	 * Replaces a UTF-8 file by the given lines, atomically where the file system can, creating its folders.
	 */
	public static void writeLines(Path file, List<String> lines) throws IOException
	{
		Files.createDirectories(file.getParent());
		Path temp = Files.createTempFile(file.getParent(), file.getFileName() + ".", ".tmp");
		try
		{
			Files.write(temp, lines, StandardCharsets.UTF_8);
			try
			{
				Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			}
			catch (AtomicMoveNotSupportedException e)
			{
				Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		finally
		{
			Files.deleteIfExists(temp);
		}
	}
}
