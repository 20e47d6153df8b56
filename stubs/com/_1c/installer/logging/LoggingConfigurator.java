// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.logging;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

import javax.annotation.Nonnull;

import org.slf4j.LoggerFactory;

/**
 * The folders of the installer's reports: one folder a run, named by the run's start time
 * ({@value #DIR_NAME_PATTERN}), below the logs parent named by the system property {@value #LOGS_DIR_PROPERTY}
 * (default {@value #DEFAULT_LOGS_DIR}). The property is read, and the current report folder made, when the
 * process's instance is created.
 */
public class LoggingConfigurator
{
	private static final String LOGS_DIR_PROPERTY = "installer.logs.dir";
	private static final String DEFAULT_LOGS_DIR = "/var/log/1c-enterprise-installer";
	private static final String DIR_NAME_PATTERN = "yyyy-MM-dd_HH-mm-ss";

	private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DIR_NAME_PATTERN);
	private final Path logsParentPath;
	private final ZonedDateTime currentReportDateTime;
	private final Path currentReportDirPath;

	/**
	 * Holds the process's instance, made on first use.
	 */
	private static final class Holder
	{
		private static final LoggingConfigurator INSTANCE = new LoggingConfigurator();
	}

	protected LoggingConfigurator()
	{
		logsParentPath = Paths.get(System.getProperty(LOGS_DIR_PROPERTY, DEFAULT_LOGS_DIR)).toAbsolutePath();
		currentReportDateTime = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS);
		currentReportDirPath = logsParentPath.resolve(formatter.format(currentReportDateTime));
		try
		{
			Files.createDirectories(currentReportDirPath);
		}
		catch (IOException | RuntimeException e)
		{
			LoggerFactory.getLogger(getClass()).warn("Can't create the report folder {}", currentReportDirPath, e);
		}
	}

	/**
	 * @return the process's instance
	 */
	@Nonnull
	public static LoggingConfigurator getInstance()
	{
		return Holder.INSTANCE;
	}

	/**
	 * @return the folder that holds the report folders of all runs
	 */
	@Nonnull
	public Path getLogsParentPath()
	{
		return logsParentPath;
	}

	/**
	 * @return the report folder of this run
	 */
	@Nonnull
	public Path getCurrentReportDirPath()
	{
		return currentReportDirPath;
	}

	/**
	 * @return the report folder where this run started: the same as {@link #getCurrentReportDirPath()}
	 */
	@Nonnull
	public Path getCurrentReportStartDirPath()
	{
		return currentReportDirPath;
	}

	/**
	 * @return {@code true} if the file name of the path is a report folder name
	 */
	public boolean isReportDirPath(Path path)
	{
		return parseDirName(path) != null;
	}

	/**
	 * @return the time in the report folder's name, or now if the name holds none
	 */
	@Nonnull
	public ZonedDateTime getCreationTimeFromReportDirNameOrNow(Path dir)
	{
		ZonedDateTime time = parseDirName(dir);
		return time != null ? time : ZonedDateTime.now();
	}

	/**
	 * @return the start time of this run, to the second
	 */
	@Nonnull
	public ZonedDateTime getCurrentReportDateTime()
	{
		return currentReportDateTime;
	}

	/**
	 * @return the formatter of report folder names, fit for file names
	 */
	@Nonnull
	public DateTimeFormatter getDateTimeFormatter()
	{
		return formatter;
	}

	private ZonedDateTime parseDirName(Path dir)
	{
		Path name = dir.getFileName();
		if (name == null)
		{
			return null;
		}
		try
		{
			return LocalDateTime.parse(name.toString(), formatter).atZone(ZoneId.systemDefault());
		}
		catch (DateTimeParseException e)
		{
			return null;
		}
	}
}
