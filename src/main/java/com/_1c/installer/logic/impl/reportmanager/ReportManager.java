/*
 * Keeps a diagnostic report for the current run on disk and handles reports left by earlier runs.
 * The recording methods write report.yml, environment.yml, inventory-versions.yml, thread stacks,
 * heap dumps and attachments into directories supplied by the logging configurator. The processing
 * methods scan the logs parent directory for report directories whose descriptor holds an
 * unprocessed failure, then suppress, delete or export them, together with the shared crash
 * directory, into one ZIP on the injected executor. Export first sizes everything for the progress
 * tracker, then writes the ZIP, and marks reports as processed only after the client future
 * completes successfully. Almost every method takes one shared lock.
 */
package com._1c.installer.logic.impl.reportmanager;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.io.FileUtil;
import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.info.IInstallerInfoService;
import com._1c.installer.logging.LoggingConfigurator;
import com._1c.installer.logic.impl.session.SessionScope;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.CentralReadonlyInventory;
import com._1c.installer.logic.impl.session.gate.report.IReportingService;
import com._1c.installer.logic.impl.session.install.plan.steps.base.ProgressTracker;
import com._1c.installer.logic.report.IReportProcessingService;
import com._1c.installer.logic.report.IReportRecordingService;
import com._1c.installer.logic.report.ReportDescriptor;
import com._1c.installer.logic.report.ReportDistroInfo;
import com._1c.installer.logic.report.ReportEnvironmentInfo;
import com._1c.installer.logic.report.ReportInfo;
import com._1c.installer.logic.report.ReportInstallerInfo;
import com._1c.installer.logic.report.ReportInventoryVersionsInfo;
import com._1c.installer.logic.report.ReportJavaInfo;
import com._1c.installer.logic.report.ReportStatus;
import com._1c.installer.model.distro.distro.DistroInfo;
import com._1c.packaging.inventory.DefaultInventoryListener;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.OsType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.Provider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//CHECKSTYLE.OFF: ClassFanOutComplexity
@SuppressWarnings("PMD.ExcessiveImports")
public class ReportManager implements IReportRecordingService, IReportingService, IReportProcessingService
{

	private static final Logger LOGGER = LoggerFactory.getLogger(ReportManager.class);

	private static final String REPORT_FILE = "report.yml";
	private static final String ENVIRONMENT_FILE = "environment.yml";
	private static final String INVENTORY_VERSIONS_FILE = "inventory-versions.yml";
	private static final String FATAL_ERROR_LOG_FILE_NAME_PREFIX = "fatal-error-";
	private static final String FATAL_ERROR_LOG_FILE_NAME_EXTENSION = ".log";
	/**
	 * The "#" placeholder is replaced by a timestamp formatted with the logging configurator's
	 * formatter, so each dump gets its own file name.
	 */
	private static final String DUMP_FILE_TEMPLATE = "memory-dump-#.hprof";
	private static final String MEMORY_DUMP_EXTENSION = ".hprof";
	private static final String THREAD_STACKS_FILE_TEMPLATE = "thread-stacks-#.txt";
	/**
	 * This crash directory sits directly under the logs parent and is shared by all reports.
	 * Cleaning empties it, export copies it whole when dumps are included, and containsDumps
	 * assigns its files to reports by creation time.
	 */
	private static final String OOME_DUMPS_AND_ERROR_DIR_NAME = "1ce-installer-crash";
	private static final String TEMPLATE_DATE_PLACEHOLDER = "#";
	private static final String STACKTRACE_FILE_NAME = "export-failure-stacktrace.txt";
	private static final String ATTACHMENTS_DIR_NAME = "attachments";
	/**
	 * Name of the folder, inside each report's ZIP folder, that holds inventory-versions.yml and
	 * the directories of the inventory versions it lists.
	 */
	private static final String INVENTORY_VERSIONS_ZIP_DIR = "inventory-versions";
	/**
	 * ZIP entry names always use a forward slash. Directory entries must end with it, and
	 * zipDirectory checks this.
	 */
	private static final String ZIP_PATH_SEPARATOR = "/";

	/**
	 * Used only to format report dates in the phase messages sent during export.
	 */
	@Inject
	@Named("InstallerLocale")
	private Locale locale;
	/**
	 * Runs the suppress and export tasks, so their public methods return a future at once.
	 */
	@Inject
	@Named("InstallerLogic")
	private ExecutorService executor;

	@Inject
	private SessionScope sessionScope;
	@Inject
	private IDistroDataService distroDataService;
	/**
	 * Asked for an instance only after the session scope has been checked as active.
	 */
	@Inject
	private Provider<CentralInventory> inventoryProvider;
	@Inject
	private IEnvironment environment;
	@Inject
	private IInstallerInfoService installerInfoService;
	/**
	 * Used during export to find the directories of the inventory versions listed in each report's
	 * inventory-versions.yml.
	 */
	@Inject
	private CentralReadonlyInventory centralReadonlyInventory;

	@Inject
	private ReportModelYamlPersister reportModelYamlPersister;
	@Inject
	private LoggingConfigurator loggingConfigurator;

	/**
	 * One tracker is obtained per export, opened with the total byte count and closed in a finally
	 * block.
	 */
	@Inject
	private Provider<ProgressTracker> progressTrackerProvider;

	/**
	 * Guards the on-disk report files and the three fields below. Java monitors are reentrant, so
	 * methods that already hold it can still call listFailedReports or recordFinalState.
	 */
	private final Object lock = new Object();

	/**
	 * Set once the commit listener is registered, so that later calls return true without adding a
	 * second listener.
	 */
	private boolean inventoryTrackingInProgress = false;

	/**
	 * Versions seen in this run, in first-seen order, with no duplicates. The whole list is
	 * rewritten to inventory-versions.yml each time one is added.
	 */
	private List<Integer> inventoryVersions = new ArrayList<>();

	/**
	 * The last status this instance wrote to report.yml, or null before the first final state. It
	 * is compared with each new status so that a less critical one cannot overwrite it.
	 */
	private ReportInfo finalReportInfo;

	/**
	 * Writes an OPENED report.yml into the current report directory only if no report.yml exists
	 * there yet. It returns false when the file already exists or when the write fails, so a
	 * status that is already stored is never reset to OPENED.
	 */
	@Override
	public boolean recordInitialState()
	{
		try
		{
			synchronized (lock)
			{
				Path reportStatusPath = getReportFilePath();
				if (Files.exists(reportStatusPath))
				{
					return false;
				}
				ReportInfo reportInfo = new ReportInfo(ReportStatus.OPENED, false, false);
				reportModelYamlPersister.store(reportStatusPath, reportInfo);
				LOGGER.info(IMessagesList.Messages.reportOpened());
			}
			return true;
		}
		catch (Exception e)
		{
			LOGGER.warn(IMessagesList.Messages.failedToWriteReportInfo(), e);
			return false;
		}
	}

	/**
	 * Stores the final status only when it is at least as critical as the one stored before, as
	 * ranked by isNewReportStatusMoreCritical. For example, after OPERATION_FAILURE a later CLOSED
	 * returns false and the file stays as it is, while PROGRAM_FAILURE always replaces it and an
	 * equal status rewrites it. A null or OPENED argument throws IllegalArgumentException before
	 * the try, whereas failures in the persister are logged and give false.
	 */
	@Override
	public boolean recordFinalState(ReportStatus reportStatus)
	{
		Preconditions.checkArgument(reportStatus != null, "reportStatus must not be null.");
		Preconditions.checkArgument(
				reportStatus != ReportStatus.OPENED,
				"reportStatus must not be " + ReportStatus.OPENED + ".");
		try
		{
			synchronized (lock)
			{
				// A stored record whose status is null blocks every later final state.
				if (finalReportInfo != null && finalReportInfo.getReportStatus() == null)
				{
					return false;
				}
				if (finalReportInfo == null || isNewReportStatusMoreCritical(finalReportInfo.getReportStatus(), reportStatus))
				{
					ReportInfo reportInfo = new ReportInfo(reportStatus, false, false);
					Path reportFilePath = getReportFilePath();
					reportModelYamlPersister.store(reportFilePath, reportInfo);
					// The field is updated only after store succeeds, so a failed write leaves the
					// previous status in force for the next comparison.
					finalReportInfo = reportInfo;
					LOGGER.info(getRecordFinalStateLogMessageForStatus(reportStatus));
					return true;
				}
			}
			return false;
		}
		catch (Exception e)
		{
			LOGGER.warn(IMessagesList.Messages.failedToWriteReportInfo(), e);
			return false;
		}
	}

	/**
	 * Writes environment.yml without a distro section.
	 */
	@Override
	public boolean recordEnvironmentInfo()
	{
		return recordEnvironmentInfoInternal(null);
	}

	/**
	 * Writes environment.yml including the distro key fields. The whole file is replaced, so
	 * calling this after recordEnvironmentInfo overwrites the version without a distro. If the
	 * distro data service reports no distro, nothing is written.
	 */
	@Override
	public boolean recordDistroInfo()
	{
		if (!distroDataService.isDistroExists())
		{
			LOGGER.warn(IMessagesList.Messages.failedToFindDistroInfo());
			return false;
		}

		if (!recordEnvironmentInfoInternal(distroDataService.getDistroInfo()))
		{
			LOGGER.warn(IMessagesList.Messages.failedToRecordDistroInfo());
			return false;
		}
		else
		{
			LOGGER.info(IMessagesList.Messages.distroInfoRecorded());
			return true;
		}
	}

	/**
	 * Records the inventory's current version, if it has one, and then every version committed
	 * later through a listener. The whole method runs under the lock, so concurrent callers cannot
	 * register two listeners. It returns false without touching the inventory when the session
	 * scope is inactive; any exception also returns false and leaves tracking off, so a later call
	 * can try again.
	 */
	@Override
	public boolean recordInitialInventoryVersionAndTrackFollowing()
	{
		synchronized (lock)
		{
			if (inventoryTrackingInProgress)
			{
				return true;
			}

			try
			{
				if (!sessionScope.isActive())
				{
					LOGGER.warn(IMessagesList.Messages.failedToWriteInitialInventoryVersionSessionIsClosed());
					return false;
				}
				CentralInventory centralInventory = inventoryProvider.get();
				IInventoryVersion currentVersion = centralInventory.getCurrentVersion();
				if (currentVersion != null)
				{
					recordInventoryVersion(currentVersion.getVersion());
				}
				centralInventory.addListener(new DefaultInventoryListener()
				{
					@Override
					public void newVersionCommitted(IInventoryVersion newVersion)
					{
						// recordInventoryVersion takes the lock itself, so the callback needs no
						// synchronization of its own.
						recordInventoryVersion(newVersion.getVersion());
					}
				});
				inventoryTrackingInProgress = true;
				return true;
			}
			catch (Exception e)
			{
				LOGGER.warn(IMessagesList.Messages.failedToWriteInitialInventoryVersionOrTrackFollowing());
				return false;
			}
		}
	}

	/**
	 * Adds a version the first time it is seen and rewrites inventory-versions.yml with the full
	 * list. For example, after 3 and 5 have been recorded, recording 5 returns false and writes
	 * nothing, while recording 7 writes [3, 5, 7]. Zero or a negative value throws
	 * IllegalArgumentException before the try.
	 */
	@Override
	public boolean recordInventoryVersion(int version)
	{
		Preconditions.checkArgument(version > 0, "version must be greater then nil.");
		try
		{
			synchronized (lock)
			{
				if (inventoryVersions.contains((version)))
				{
					return false;
				}
				inventoryVersions.add(version);
				Path versionsPath = getInventoryVersionsFilePath();
				reportModelYamlPersister.store(versionsPath, new ReportInventoryVersionsInfo(inventoryVersions));
				LOGGER.info(IMessagesList.Messages.fileUpdated(versionsPath.getFileName()));
			}
			return true;
		}
		catch (Exception e)
		{
			LOGGER.warn(IMessagesList.Messages.failedToRecordInventoryVersionTransition(), e);
			return false;
		}
	}

	/**
	 * Writes the dump of every live thread, including locked monitors and synchronizers, to
	 * thread-stacks-<timestamp>.txt in the current report start directory. The ThreadInfo texts
	 * are joined in UTF-8. An open or write failure is logged and gives false.
	 */
	@Override
	public boolean recordThreadStacks()
	{
		synchronized (lock)
		{
			Path threadStacksPath = getThreadStacksPath(ZonedDateTime.now());
			//noinspection PMD.AvoidFileStream
			try (FileOutputStream fileOutputStream = new FileOutputStream(threadStacksPath.toFile()))
			{
				ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
				for (ThreadInfo ti : threadMxBean.dumpAllThreads(true, true))
				{
					fileOutputStream.write(ti.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			catch (Exception e)
			{
				LOGGER.warn(IMessagesList.Messages.failedToCreateStacksFile(), e);
				return false;
			}
			LOGGER.info(IMessagesList.Messages.fileCreated(threadStacksPath.getFileName()));
			return true;
		}
	}

	/**
	 * Delegates to HotSpotDiagnosticUtils.dumpHeap with a memory-dump-<timestamp>.hprof path. Both
	 * a false result and an exception are logged and give false. Export treats .hprof files as
	 * dumps and includes them only on request.
	 */
	@Override
	public boolean recordMemoryDump()
	{
		synchronized (lock)
		{
			Path memDumpPath = getMemoryDumpPath(ZonedDateTime.now());
			//noinspection PMD.AvoidCatchingGenericException
			try
			{
				if (!HotSpotDiagnosticUtils.dumpHeap(memDumpPath))
				{
					LOGGER.warn(IMessagesList.Messages.failedToDumpHeap());
					return false;
				}
			}

			//noinspection PMD.AvoidCatchingGenericException
			catch (Exception e)
			{
				LOGGER.warn(IMessagesList.Messages.failedToDumpHeap(), e);
				return false;
			}
			LOGGER.info(IMessagesList.Messages.fileCreated(memDumpPath.getFileName()));
			return true;
		}
	}

	/**
	 * Appends the content to attachments/<name> under the current report start directory and
	 * creates the attachments directory when needed. Because the file is opened in append mode,
	 * attaching the same name twice concatenates both contents. This method does not close the
	 * caller's stream. An empty or null name, or a null stream, throws IllegalArgumentException
	 * before the try.
	 */
	@Override
	public boolean attach(String name, InputStream content)
	{
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name must be not null.");
		Preconditions.checkArgument(content != null, "content must be not null.");

		try
		{
			synchronized (lock)
			{
				Path attachmentPath = getAttachmentPath(name);
				//noinspection PMD.AvoidFileStream,PMD.AvoidBufferedInputStream
				try (
						FileOutputStream fileOutputStream = new FileOutputStream(attachmentPath.toFile(), true);
						BufferedOutputStream fileBufferedOutputStream = new BufferedOutputStream(fileOutputStream))
				{
					// Copies in 10 KB chunks so that an interrupt can be noticed between chunks.
					byte[] buffer = new byte[10240];
					int readNow;
					while ((readNow = content.read(buffer)) != -1)
					{
						// On interrupt the copy stops early and the chunk just read is dropped,
						// yet the method still returns true with a partial attachment.
						if (Thread.currentThread().isInterrupted())
						{
							break;
						}
						fileBufferedOutputStream.write(buffer, 0, readNow);
					}
				}
			}
			return true;
		}
		catch (Exception e)
		{
			LOGGER.warn(IMessagesList.Messages.failedToWriteAttachment(name), e);
			return false;
		}
	}

	@Override
	public boolean hasFailedReports()
	{
		// Any scan failure in listFailedReports propagates as UncheckedIOException.
		List<ReportDescriptor> failedReports = listFailedReports();
		return !failedReports.isEmpty();
	}

	@Override
	public boolean hasUnsuppressedFailedReports()
	{
		List<ReportDescriptor> failedReports = listFailedReports();
		// Failures the user has already suppressed do not count, so this is false when every
		// failed report is suppressed.
		return failedReports.stream().anyMatch(rd -> !rd.getReportInfo().isFailureSuppressed());
	}

	/**
	 * Lists only the direct children of the logs parent directory that the configurator recognises
	 * as report directories and whose descriptor holds an unprocessed failure. They are sorted
	 * oldest first by report date-time, because containsDumps uses each report's successor as the
	 * upper bound of its time window. Any failure is logged and rethrown as UncheckedIOException,
	 * with non-IO causes wrapped in an IOException.
	 */
	@Override
	@Nonnull
	public List<ReportDescriptor> listFailedReports()
	{
		//noinspection PMD.AvoidCatchingGenericException
		try
		{
			synchronized (lock)
			{
				try (Stream<Path> filesList = Files.list(loggingConfigurator.getLogsParentPath()))
				{
					List<ReportDescriptor> failedReports = filesList
							.filter(this::isReportDirectory)
							.map(this::createReportDescriptorForReport)
							.filter(ReportDescriptor::isContainsUnprocessedFailure)
							.sorted((lrd, rrd) -> lrd.getReportDateTime().compareTo(rrd.getReportDateTime()))
							.collect(Collectors.toList());
					// Example: for directories A and B created at 10:00 and 12:00, crash-directory
					// files created from 10:00 up to just before 12:00 belong to A. Files from
					// 12:00 onward belong to B, the last report, whose window has no upper bound.
					for (int i = 0; i < failedReports.size(); i++)
					{
						Path reportDirPath = failedReports.get(i).getReportDirPath();
						Path nextReportDirPath = i + 1 < failedReports.size() ? failedReports.get(i + 1).getReportDirPath() : null;
						failedReports.get(i).setContainsDumps(containsDumps(reportDirPath, nextReportDirPath));
					}
					return failedReports;
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.warn(IMessagesList.Messages.failedToScanReportDirectories(), e);
			throw new UncheckedIOException(e instanceof IOException ? (IOException) e : new IOException(e));
		}
	}

	/**
	 * Returns at once; the work runs on the executor. The client can complete the returned future
	 * early to stop the loop before the next report. Exceptions rethrown inside the task end in
	 * the Future returned by submit, which is not kept, so failures reach the client only through
	 * this future.
	 */
	@Override
	@Nonnull
	public CompletableFuture<Void> suppressFailedReports()
	{
		CompletableFuture<Void> suppressClientFuture = new CompletableFuture<>();
		executor.submit(() -> suppressFailedReportsInternal(suppressClientFuture));
		return suppressClientFuture;
	}

	/**
	 * The returned future both carries the list of exported descriptors and acts as a cancel
	 * signal. If the client completes or cancels it, the next check throws
	 * ClientCancellationException and the partial ZIP is deleted. Null arguments throw
	 * IllegalArgumentException on the caller's thread.
	 */
	@Override
	@Nonnull
	public CompletableFuture<List<ReportDescriptor>> exportFailedLogs(
			Path zipFilePath,
			boolean includeDumps,
			Consumer<Double> progressConsumer,
			Consumer<String> phaseConsumer)
	{
		Preconditions.checkArgument(zipFilePath != null, "zipFilePath must be not null");
		Preconditions.checkArgument(progressConsumer != null, "progressConsumer must be not null");
		Preconditions.checkArgument(phaseConsumer != null, "phaseConsumer must be not null");

		CompletableFuture<List<ReportDescriptor>> exportClientFuture = new CompletableFuture<>();
		executor.submit(() -> {
			exportFailedLogsInternal(zipFilePath, includeDumps, progressConsumer, phaseConsumer, exportClientFuture);
		});
		return exportClientFuture;
	}

	/**
	 * Deletes every failed report directory and the contents of the crash directory, and carries
	 * on after individual delete failures. It returns true only if nothing failed. A scan failure
	 * in listFailedReports is not caught here and propagates.
	 */
	@Override
	public boolean cleanFailedReports()
	{
		boolean wasFailure = false;
		synchronized (lock)
		{
			for (ReportDescriptor reportDescriptor : listFailedReports())
			{
				//noinspection PMD.AvoidCatchingGenericException
				try
				{
					FileUtil.delete(reportDescriptor.getReportDirPath(), 50, 50L, TimeUnit.MILLISECONDS);
				}
				catch (IOException e)
				{
					LOGGER.warn(IMessagesList.Messages.failedToDeleteReportDirectory(reportDescriptor.getReportDirPath()), e);
					wasFailure = true;
				}
			}
			boolean deleted = deleteCrashDirectory();
			if (!deleted)
			{
				wasFailure = true;
			}
		}
		return !wasFailure;
	}

	/**
	 * Deletes every report directory except the current run's, whatever its status, and then
	 * empties the crash directory. Unlike cleanFailedReports, scan errors are caught here and turn
	 * into false.
	 */
	@Override
	public boolean cleanAllReports()
	{
		boolean wasFailure = false;
		//noinspection PMD.AvoidCatchingGenericException
		try
		{
			synchronized (lock)
			{
				try (Stream<Path> filesStream = Files.list(loggingConfigurator.getLogsParentPath()))
				{
					List<ReportDescriptor> reportDescriptors = filesStream
							.filter(this::isReportDirectory)
							.map(this::createReportDescriptorForReport)
							.collect(Collectors.toList());
					for (ReportDescriptor reportDescriptor : reportDescriptors)
					{
						try
						{
							// The current run's directory is kept, as the recording methods still
							// write into it. It is identified in createReportDescriptorForReport
							// by its creation time.
							if (!reportDescriptor.isCurrent())
							{
								FileUtil.delete(reportDescriptor.getReportDirPath(), 50, 50L, TimeUnit.MILLISECONDS);
							}
						}
						catch (IOException e)
						{
							LOGGER.warn(
									IMessagesList.Messages.failedToDeleteReportDirectory(reportDescriptor.getReportDirPath()),
									e);
							wasFailure = true;
						}
					}
				}
				boolean deleted = deleteCrashDirectory();
				if (!deleted)
				{
					wasFailure = true;
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.warn(IMessagesList.Messages.failedToScanReportDirectories(), e);
			wasFailure = true;
		}
		return !wasFailure;
	}

	@VisibleForTesting
	void setReportModelYamlPersister(ReportModelYamlPersister reportModelYamlPersister)
	{
		this.reportModelYamlPersister = reportModelYamlPersister;
	}

	@VisibleForTesting
	void setLoggingConfigurator(LoggingConfigurator loggingConfigurator)
	{
		this.loggingConfigurator = loggingConfigurator;
	}

	/**
	 * Picks the log message for a newly stored status. Any status outside the four listed gets the
	 * generic message that includes the status itself.
	 */
	private String getRecordFinalStateLogMessageForStatus(ReportStatus reportStatus)
	{
		switch (reportStatus)
		{
			case OPENED:
				return IMessagesList.Messages.reportOpened();
			case CLOSED:
				return IMessagesList.Messages.reportClosed();
			case OPERATION_FAILURE:
				return IMessagesList.Messages.reportOperationFailure();
			case PROGRAM_FAILURE:
				return IMessagesList.Messages.reportProgramFailure();
			default:
				return IMessagesList.Messages.reportClosedWithUnknownStatus(reportStatus);
		}
	}

	/**
	 * Builds the environment model: architecture, OS, installer version, Java version, JVM input
	 * arguments, filtered environment variables and, when given, the distro key fields. It
	 * replaces environment.yml in the current report start directory. Any exception outside the
	 * JVM-argument lookup is logged and gives false.
	 */
	private boolean recordEnvironmentInfoInternal(@Nullable DistroInfo distroInfo)
	{
		//noinspection PMD.AvoidCatchingGenericException
		try
		{
			synchronized (lock)
			{
				//noinspection PMD.AvoidCatchingGenericException
				List<String> jvmArgs;
				try
				{
					RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
					jvmArgs = runtimeMxBean.getInputArguments();
				}
				catch (Exception e)
				{
					LOGGER.info(IMessagesList.Messages.failedToFetchJvmArgs(), e);
					// If the JVM arguments cannot be read, an empty list is used so that the rest
					// of the environment is still written.
					jvmArgs = Collections.emptyList();
				}
				ReportEnvironmentInfo envInfo = new ReportEnvironmentInfo();
				envInfo.setArch(Architecture.fromGears(environment.getArchitecture()));
				envInfo.setInstaller(new ReportInstallerInfo(installerInfoService.getVersion().toString()));
				envInfo.setJava(new ReportJavaInfo(System.getProperty("java.version"), jvmArgs));
				envInfo.setOs(OsType.fromGears(environment.getOsType()));
				envInfo.setEnv(readInstallerEnv());
				//noinspection ConstantConditions
				if (distroInfo != null)
				{
					ReportDistroInfo newReportDistroInfo = new ReportDistroInfo();
					newReportDistroInfo.setId(distroInfo.getDistroKey().getId());
					newReportDistroInfo.setOs(distroInfo.getDistroKey().getOsType());
					newReportDistroInfo.setArch(distroInfo.getDistroKey().getArchitecture());
					newReportDistroInfo.setVersion(distroInfo.getDistroKey().getVersion().toString());
					envInfo.setDistro(newReportDistroInfo);
				}
				Path environmentPath = getEnvironmentFilePath();
				// Checked before store only to choose between the "updated" and "created" log
				// messages.
				boolean exists = Files.exists(environmentPath);
				reportModelYamlPersister.store(environmentPath, envInfo);
				LOGGER.info(exists ?
						IMessagesList.Messages.fileUpdated(environmentPath.getFileName()) :
						IMessagesList.Messages.fileCreated(environmentPath.getFileName()));
			}
			return true;
		}
		catch (Exception e)
		{
			LOGGER.warn(IMessagesList.Messages.failedToWriteEnvironmentDescription(), e);
			return false;
		}
	}

	/**
	 * Deletes the entries inside the crash directory but keeps the directory itself. A missing
	 * directory counts as success. The first entry that fails to delete stops the loop and gives
	 * false.
	 */
	private boolean deleteCrashDirectory()
	{
		Path errorDir = loggingConfigurator.getLogsParentPath().resolve(OOME_DUMPS_AND_ERROR_DIR_NAME);
		if (Files.exists(errorDir) && Files.isDirectory(errorDir))
		{
			//noinspection PMD.AvoidCatchingGenericException
			try (Stream<Path> stream = Files.list(errorDir))
			{
				//noinspection CollectionWithoutInitialCapacity
				Set<Path> paths = stream.collect(Collectors.toSet());
				for (Path path : paths)
				{
					FileUtil.delete(path, 50, 50L, TimeUnit.MILLISECONDS);
				}
			}
			catch (Exception e)
			{
				LOGGER.warn(IMessagesList.Messages.failedToDeleteReportDirectory(errorDir), e);
				return false;
			}
		}
		return true;
	}

	//CHECKSTYLE.OFF: MethodLength
	@SuppressWarnings("PMD.ExceptionAsFlowControl")
	private void exportFailedLogsInternal(
			Path zipFilePath,
			boolean includeDumps,
			Consumer<Double> progressConsumer,
			Consumer<String> phaseConsumer,
			CompletableFuture<List<ReportDescriptor>> exportClientFuture
	)
	{
		//noinspection PMD.AvoidCatchingGenericException
		try
		{
			//noinspection PMD.AvoidCatchingGenericException
			List<ReportDescriptor> processedReportDescriptors = new ArrayList<>();
			// Export body: under the lock it lists the failed reports, sizes them, opens the
			// tracker, and writes each report directory into the ZIP as "<dir name>/", adding each
			// to the processed list. It then adds the crash directory when dumps are requested. A
			// failure that is neither an interrupt nor a client cancellation triggers a fallback
			// that exports the current report instead. The client future is completed only after
			// the streams close, and reports are marked processed only after that completion
			// succeeds.
			try
			{
				synchronized (lock)
				{
					// Called while the lock is held, which works because the lock is reentrant.
					// The list is oldest first, which sets the order of the ZIP folders.
					List<ReportDescriptor> reportDescriptors = listFailedReports();

					// Sizing runs before the ZIP is opened and uses the same filters as
					// zipDirectory. The tracker's total is therefore the sum of the uncompressed
					// bytes that zipFile will later report.
					double totalExportBytes = calculateTotalExportSize(includeDumps, reportDescriptors, exportClientFuture);
					ProgressTracker progressTracker = progressTrackerProvider.get();
					progressTracker.open(progressConsumer, totalExportBytes);
					try
					{
						//noinspection PMD.AvoidFileStream,PMD.AvoidBufferedInputStream
						try (FileOutputStream fileOutputStream = new FileOutputStream(zipFilePath.toFile());
								BufferedOutputStream fileBufferedOutputStream = new BufferedOutputStream(fileOutputStream);
								ZipOutputStream zipOutputStream = new ZipOutputStream(fileBufferedOutputStream))
						{
							DateTimeFormatter dateTimeFormatter = DateTimeFormatter
									.ofLocalizedDateTime(FormatStyle.MEDIUM)
									.withLocale(locale);

							// Maximum deflate level: this favours a small archive over speed.
							zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);
							try
							{
								int index = 0;
								//noinspection TooBroadScope,UnnecessaryLocalVariable
								for (ReportDescriptor reportDescriptor : reportDescriptors)
								{
									String reportDate = dateTimeFormatter.format(reportDescriptor.getReportDateTime());
									phaseConsumer.accept(IMessagesList.Messages.reportExport(reportDate, ++index, reportDescriptors.size()));
									Path reportDirPath = reportDescriptor.getReportDirPath();
									// getFileName is null only for a root path. Such a descriptor
									// is skipped, so it never enters the processed list and is not
									// marked.
									if (reportDirPath.getFileName() == null)
									{
										continue;
									}
									zipDirectory(
											zipOutputStream,
											reportDirPath,
											reportDirPath.getFileName().toString() + ZIP_PATH_SEPARATOR,
											includeDumps,
											exportClientFuture,
											progressTracker);
									processedReportDescriptors.add(reportDescriptor);
									// Checked again after each report, on top of the per-file and
									// per-chunk checks inside zipDirectory.
									if (Thread.interrupted())
									{
										throw new InterruptedException(IMessagesList.Messages.exportInterrupted());
									}
									if (exportClientFuture.isDone())
									{
										throw new ClientCancellationException();
									}
								}

								// The crash directory is not added to the processed list; only
								// report directories get marked as processed.
								Path errorDir = loggingConfigurator.getLogsParentPath().resolve(OOME_DUMPS_AND_ERROR_DIR_NAME);
								if (includeDumps && Files.exists(errorDir) && Files.isDirectory(errorDir))
								{
									phaseConsumer.accept(IMessagesList.Messages.dumpsAndErrorFilesExport());
									zipDirectory(
											zipOutputStream,
											errorDir,
											OOME_DUMPS_AND_ERROR_DIR_NAME + ZIP_PATH_SEPARATOR,
											true,
											exportClientFuture,
											progressTracker);
								}
							}
							catch (InterruptedException exportInterrupted)
							{
								// Clears any interrupt status set in the meantime before the ZIP
								// streams close. The outer handler sets the flag again with
								// Thread.currentThread().interrupt().
								Thread.interrupted();
								throw exportInterrupted;
							}
							catch (ClientCancellationException cancellation)
							{
								// ClientCancellationException is unchecked, so it would otherwise
								// fall into the generic catch below and start the fallback export.
								// Rethrowing it here sends it straight to the outer cancellation
								// handler.
								throw cancellation;
							}
							catch (Exception exportFailure)
							{
								LOGGER.warn(IMessagesList.Messages.failedToExportAllAsZip(zipFilePath), exportFailure);
								// Fallback: records OPERATION_FAILURE for this run and adds the
								// current report directory, which now describes the failed export,
								// to the same ZIP. The client then still receives the file. If the
								// fallback fails too, the original exception is rethrown with the
								// second one attached as suppressed.
								Path currentReportPath = loggingConfigurator.getCurrentReportDirPath();
								try
								{
									recordFinalState(ReportStatus.OPERATION_FAILURE);
									phaseConsumer.accept(IMessagesList.Messages.curentReportExport());
									zipDirectory(
											zipOutputStream,
											currentReportPath,
											currentReportPath.getFileName().toString() + ZIP_PATH_SEPARATOR,
											includeDumps,
											exportClientFuture,
											progressTracker);
									processedReportDescriptors.add(createReportDescriptorForReport(currentReportPath));
								}
								catch (Exception reportException)
								{
									LOGGER.warn(
											IMessagesList.Messages.failedToExportCurrentReportDirectory(currentReportPath),
											exportFailure);
									exportFailure.addSuppressed(reportException);
									throw exportFailure;
								}
							}
						}
					}
					finally
					{
						progressTracker.close();
					}
					// complete returns false when the client has already completed or cancelled
					// the future. That case is handled as a cancellation: the ZIP is deleted and
					// no report is marked processed.
					if (!exportClientFuture.complete(processedReportDescriptors))
					{
						phaseConsumer.accept(IMessagesList.Messages.reportExportInterrupted());
						throw new ClientCancellationException();
					}
					phaseConsumer.accept(IMessagesList.Messages.reportExportCompleted());
					// Marking runs only after the client has the result. If any report file cannot
					// be rewritten, it records PROGRAM_FAILURE for the current run.
					rewriteReportStatusesAsProcessed(processedReportDescriptors);
				}
			}
			catch (IOException e)
			{
				// The client's message tells apart two cases: nothing exported before the IO
				// failure (the failedToExportAsZip message) and some reports already written (the
				// failedToExportAllAsZip message).
				String message = processedReportDescriptors.isEmpty() ?
						IMessagesList.Messages.failedToExportAsZip(zipFilePath) :
						IMessagesList.Messages.failedToExportAllAsZip(zipFilePath);
				LOGGER.warn(IMessagesList.Messages.failedToExportAllAsZip(zipFilePath), e);
				UncheckedIOException cause = new UncheckedIOException(message, e);
				// If the client has already completed the future, this result cannot be delivered,
				// so the task switches to the cancellation path, which deletes the ZIP.
				if (!exportClientFuture.completeExceptionally(cause))
				{
					throw new ClientCancellationException();
				}
			}
		}
		catch (ClientCancellationException e)
		{
			phaseConsumer.accept(IMessagesList.Messages.reportExportInterrupted());
			// The client completed the future itself, so only the phase message and the ZIP
			// deletion remain to be done.
			deleteZipQuietly(zipFilePath);
		}
		catch (Exception e)
		{
			deleteZipQuietly(zipFilePath);
			if (e instanceof InterruptedException)
			{
				// Restores the interrupt flag cleared by the Thread.interrupted() checks, so the
				// executor thread still sees the interrupt.
				Thread.currentThread().interrupt();
				phaseConsumer.accept(IMessagesList.Messages.reportExportInterrupted());
			}
			else
			{
				LOGGER.warn(IMessagesList.Messages.failedToCreateZip(zipFilePath), e);
				phaseConsumer.accept(IMessagesList.Messages.reportExportFailed());
			}
			exportClientFuture.completeExceptionally(e);
		}
	}
	//CHECKSTYLE.ON: MethodLength

	private double calculateTotalExportSize(
			boolean includeDumps,
			List<ReportDescriptor> reportDescriptors,
			CompletableFuture<List<ReportDescriptor>> exportClientFuture) throws IOException, InterruptedException
	{
		// Adds up the bytes that zipDirectory will write for each report directory and, with
		// includeDumps, for the crash directory. Both loops apply the same conditions as the
		// writing code, so progress reaches the total near the end of the export. Interrupts and
		// client completion are checked after each report.
		double size = 0L;
		for (ReportDescriptor logDescriptor : reportDescriptors)
		{
			Path reportDirPath = logDescriptor.getReportDirPath();
			if (reportDirPath.getFileName() == null)
			{
				continue;
			}
			double directorySize = sizeDirectory(reportDirPath, includeDumps, exportClientFuture);
			if (Thread.interrupted())
			{
				throw new InterruptedException(IMessagesList.Messages.exportInterrupted());
			}
			if (exportClientFuture.isDone())
			{
				throw new ClientCancellationException();
			}
			if (size + directorySize < size) //overflow
			{
				size = Double.MAX_VALUE;
				break;
			}
			size += directorySize;
		}
		Path errorDir = loggingConfigurator.getLogsParentPath().resolve(OOME_DUMPS_AND_ERROR_DIR_NAME);
		if (includeDumps && Files.exists(errorDir) && Files.isDirectory(errorDir))
		{
			double directorySize = sizeDirectory(errorDir, true, exportClientFuture);
			if (size + directorySize < size) //overflow
			{
				size = Double.MAX_VALUE;
			}
			else
			{
				size += directorySize;
			}
		}
		return size;
	}

	/**
	 * Under the lock, sets failureSuppressed on every failed report and rewrites its report.yml. A
	 * scan or store failure completes the future exceptionally and is rethrown into the executor
	 * task. If the client completes the future first, the loop stops before the next report and
	 * the final complete has no effect.
	 */
	private void suppressFailedReportsInternal(CompletableFuture<Void> suppressClientFuture)
	{
		synchronized (lock)
		{
			List<ReportDescriptor> listFailedLogs;
			try
			{
				listFailedLogs = listFailedReports();
			}
			catch (UncheckedIOException e)
			{
				suppressClientFuture.completeExceptionally(e);
				throw e;
			}
			for (ReportDescriptor reportDescriptor : listFailedLogs)
			{
				if (suppressClientFuture.isDone())
				{
					return;
				}
				//noinspection PMD.AvoidCatchingGenericException
				try
				{
					ReportInfo reportInfo = reportDescriptor.getReportInfo();
					reportInfo.setFailureSuppressed(true);
					Path reportFilePath = getReportFilePath(reportDescriptor.getReportDirPath());
					reportModelYamlPersister.store(reportFilePath, reportInfo);
				}
				catch (Exception e)
				{
					LOGGER.warn(IMessagesList.Messages.failedToSuppressPastFailures(), e);
					suppressClientFuture.completeExceptionally(e);
					throw e;
				}
			}
		}
		suppressClientFuture.complete(null);
		LOGGER.info(IMessagesList.Messages.pastReportFailuresSuppressed());
	}

	/**
	 * Called on cancellation and failure paths. A failed delete is only logged at debug level so
	 * that it does not hide the original outcome.
	 */
	private void deleteZipQuietly(Path zipFilePath)
	{
		try
		{
			Files.deleteIfExists(zipFilePath);
		}
		catch (IOException e)
		{
			LOGGER.debug("Failed to delete the ZIP-file after the export cancellation.", e);
		}
	}

	//CHECKSTYLE.OFF: CyclomaticComplexity
	private boolean isNewReportStatusMoreCritical(ReportStatus oldStatus, ReportStatus newStatus)
	{
		// Ranks OPENED and CLOSED lowest, then OPERATION_FAILURE, then PROGRAM_FAILURE, and
		// returns true when the new status is at least as severe as the old one. Examples: old
		// OPERATION_FAILURE with new CLOSED gives false, and old PROGRAM_FAILURE with new
		// OPERATION_FAILURE gives false. A new OPENED passes the checks but reaches the default
		// branch and throws IllegalStateException.
		Preconditions.checkArgument(
				oldStatus == ReportStatus.PROGRAM_FAILURE ||
						oldStatus == ReportStatus.OPERATION_FAILURE ||
						oldStatus == ReportStatus.CLOSED ||
						oldStatus == ReportStatus.OPENED,
				"Unsupported report status: " + oldStatus);
		Preconditions.checkArgument(
				newStatus == ReportStatus.PROGRAM_FAILURE ||
						newStatus == ReportStatus.OPERATION_FAILURE ||
						newStatus == ReportStatus.CLOSED ||
						newStatus == ReportStatus.OPENED,
				"Unsupported report status: " + newStatus);
		switch (newStatus)
		{
			case CLOSED:
				return oldStatus == ReportStatus.CLOSED || oldStatus == ReportStatus.OPENED;
			case OPERATION_FAILURE:
				return oldStatus == ReportStatus.OPERATION_FAILURE || oldStatus == ReportStatus.CLOSED ||
						oldStatus == ReportStatus.OPENED;
			case PROGRAM_FAILURE:
				return true;
			default:
				throw new IllegalStateException("Developer error: bad invariants check.");
		}
	}
	//CHECKSTYLE.ON: CyclomaticComplexity

	private double sizeDirectory(
			Path path,
			boolean includeDumps,
			CompletableFuture<List<ReportDescriptor>> exportClientFuture) throws IOException, InterruptedException
	{
		// Recursively sums the bytes that zipDirectory would write from this path. Directory
		// entries add nothing. inventory-versions.yml counts as the file plus the version
		// directories it lists. Interrupts and client completion are checked before each entry.
		double size = 0;
		try (Stream<Path> filesStream = Files.list(path))
		{
			//noinspection TooBroadScope
			List<Path> filesList = filesStream.collect(Collectors.toList());
			for (Path pathToZip : filesList)
			{
				if (Thread.interrupted())
				{
					throw new InterruptedException(IMessagesList.Messages.exportInterrupted());
				}
				if (exportClientFuture.isDone())
				{
					throw new ClientCancellationException();
				}
				if (Files.isDirectory(pathToZip))
				{
					double directorySize = sizeDirectory(pathToZip, includeDumps, exportClientFuture);
					if (size + directorySize < size)
					{
						return Double.MAX_VALUE;
					}
					else
					{
						size += directorySize;
					}
				}
				else
				{
					// Parsed as (not a dump and not an error file) or includeDumps. With
					// includeDumps false, memory-dump-x.hprof and fatal-error-x.log are skipped;
					// with it true, every file counts.
					if (!isMemoryDump(pathToZip) && !isErrorFile(pathToZip) || includeDumps)
					{
						if (pathToZip.getFileName() != null &&
								INVENTORY_VERSIONS_FILE.equals(pathToZip.getFileName().toString()))
						{
							double inventoryVersionsSize = sizeInventoryVersions(pathToZip, exportClientFuture);
							if (size + inventoryVersionsSize < size)
							{
								return Double.MAX_VALUE;
							}
							else
							{
								size += inventoryVersionsSize;
							}
						}
						else
						{
							long fileSize = Files.size(pathToZip);
							if (size + fileSize < size)
							{
								return Double.MAX_VALUE;
							}
							else
							{
								size += fileSize;
							}
						}
					}
				}
			}
			return size;
		}
	}

	/**
	 * Writes an explicit directory entry named dirZipName, then each child. Subdirectories recurse
	 * as dirZipName + child + "/", and files become dirZipName + file name, under the same filters
	 * as sizeDirectory. A path that is not a directory, or a name without a trailing slash, throws
	 * IllegalArgumentException. Interrupts and client completion are checked before each child.
	 */
	private void zipDirectory(
			ZipOutputStream zipOutputStream,
			Path path,
			String dirZipName,
			boolean includeDumps,
			CompletableFuture<List<ReportDescriptor>> exportClientFuture,
			ProgressTracker progressTracker) throws IOException, InterruptedException
	{
		Preconditions.checkArgument(Files.isDirectory(path), IMessagesList.Messages.notADirectory(path));
		Preconditions.checkArgument(dirZipName.endsWith(ZIP_PATH_SEPARATOR),
				"Folder name must contain / as the trailing character.");
		ZipEntry zipEntry = new ZipEntry(dirZipName);
		// ZipOutputStream.putNextEntry closes any entry still open, so this empty directory entry
		// needs no closeEntry of its own.
		zipOutputStream.putNextEntry(zipEntry);

		try (Stream<Path> filesStream = Files.list(path))
		{
			//noinspection TooBroadScope
			List<Path> filesList = filesStream.collect(Collectors.toList());
			for (Path pathToZip : filesList)
			{
				if (Thread.interrupted())
				{
					throw new InterruptedException(IMessagesList.Messages.exportInterrupted());
				}
				if (exportClientFuture.isDone())
				{
					throw new ClientCancellationException();
				}
				if (Files.isDirectory(pathToZip))
				{
					zipDirectory(
							zipOutputStream,
							pathToZip,
							dirZipName + pathToZip.getFileName() + ZIP_PATH_SEPARATOR,
							includeDumps,
							exportClientFuture,
							progressTracker);
				}
				else
				{
					if (!isMemoryDump(pathToZip) && !isErrorFile(pathToZip) || includeDumps)
					{
						if (pathToZip.getFileName() != null &&
								INVENTORY_VERSIONS_FILE.equals(pathToZip.getFileName().toString()))
						{
							zipInventoryVersions(
									zipOutputStream,
									pathToZip,
									dirZipName,
									exportClientFuture,
									progressTracker);
						}
						else
						{
							zipFile(
									zipOutputStream,
									pathToZip,
									dirZipName + pathToZip.getFileName(),
									exportClientFuture,
									progressTracker);
						}
					}
				}
			}
		}
	}

	//CHECKSTYLE.OFF: ParameterNumber
	private double sizeInventoryVersions(
			Path inventoryVersionsFilePath,
			CompletableFuture<List<ReportDescriptor>> exportClientFuture) throws IOException, InterruptedException
	{
		// Gives the size of inventory-versions.yml plus the directories of every listed version
		// that the read-only inventory can still find. Versions without a directory add nothing.
		// If the persister returns nothing for the file, only the file's own size counts. Dumps
		// are never counted inside version directories.
		double size = 0;
		long fileSize = Files.size(inventoryVersionsFilePath);
		if (size + fileSize < size)
		{
			return Double.MAX_VALUE;
		}
		else
		{
			size += fileSize;
		}

		Optional<ReportInventoryVersionsInfo> inventoryVersionsFile = reportModelYamlPersister.load(
				inventoryVersionsFilePath,
				ReportInventoryVersionsInfo.class);
		if (!inventoryVersionsFile.isPresent())
		{
			return size;
		}
		List<Integer> versionNumbers = inventoryVersionsFile.get().getInventoryVersions();
		Map<Integer, Path> existentVersionToDir = centralReadonlyInventory.getMaintenance().findVersionsDirs(versionNumbers);
		for (Map.Entry<Integer, Path> entry : existentVersionToDir.entrySet())
		{
			double directorySize = sizeDirectory(entry.getValue(), false, exportClientFuture);
			if (size + directorySize < size)
			{
				return Double.MAX_VALUE;
			}
			else
			{
				size += directorySize;
			}
			if (Thread.interrupted())
			{
				throw new InterruptedException(IMessagesList.Messages.exportInterrupted());
			}
			if (exportClientFuture.isDone())
			{
				throw new ClientCancellationException();
			}
		}
		return size;
	}
	//CHECKSTYLE.ON: ParameterNumber

	//CHECKSTYLE.OFF: ParameterNumber
	private void zipInventoryVersions(
			ZipOutputStream zipOutputStream,
			Path inventoryVersionsFilePath,
			String dirZipName,
			CompletableFuture<List<ReportDescriptor>> exportClientFuture,
			ProgressTracker progressTracker) throws IOException, InterruptedException
	{
		// Replaces inventory-versions.yml in a report's ZIP folder with a subfolder. For report
		// folder "R/" this writes "R/inventory-versions/", then
		// "R/inventory-versions/inventory-versions.yml", and for version 7 the contents of its
		// directory under "R/inventory-versions/v7/". Dumps are left out of version directories.
		String inventoryVersionsDirZipName = dirZipName + INVENTORY_VERSIONS_ZIP_DIR + ZIP_PATH_SEPARATOR;
		ZipEntry zipEntry = new ZipEntry(inventoryVersionsDirZipName);
		zipOutputStream.putNextEntry(zipEntry);
		zipFile(
				zipOutputStream,
				inventoryVersionsFilePath,
				inventoryVersionsDirZipName + INVENTORY_VERSIONS_FILE,
				exportClientFuture,
				progressTracker);

		Optional<ReportInventoryVersionsInfo> inventoryVersionsFile = reportModelYamlPersister.load(
				inventoryVersionsFilePath,
				ReportInventoryVersionsInfo.class);
		if (!inventoryVersionsFile.isPresent())
		{
			return;
		}
		List<Integer> versionNumbers = inventoryVersionsFile.get().getInventoryVersions();
		Map<Integer, Path> existentVersionToDir = centralReadonlyInventory.getMaintenance().findVersionsDirs(versionNumbers);
		for (Map.Entry<Integer, Path> entry : existentVersionToDir.entrySet())
		{
			zipDirectory(
					zipOutputStream,
					entry.getValue(),
					inventoryVersionsDirZipName + "v" + entry.getKey() + ZIP_PATH_SEPARATOR,
					false,
					exportClientFuture,
					progressTracker);
			if (Thread.interrupted())
			{
				throw new InterruptedException(IMessagesList.Messages.exportInterrupted());
			}
			if (exportClientFuture.isDone())
			{
				throw new ClientCancellationException();
			}
		}
	}
	//CHECKSTYLE.ON: ParameterNumber

	@SuppressWarnings("PMD.AvoidFileStream")
	private void zipFile(
			ZipOutputStream zipOutputStream,
			Path dirEntry,
			String fileZipName,
			CompletableFuture<List<ReportDescriptor>> exportClientFuture,
			ProgressTracker progressTracker) throws IOException, InterruptedException
	{
		// Copies the file into a new entry in 10 KB chunks and passes each chunk's uncompressed
		// byte count to the tracker. It checks for an interrupt and client completion after every
		// chunk. The finally block closes the entry even when aborting, so the entry is closed on
		// every exit path.
		ZipEntry zipEntry = new ZipEntry(fileZipName);
		zipOutputStream.putNextEntry(zipEntry);

		try
		{
			//noinspection PMD.AvoidBufferedInputStream
			try (FileInputStream fileInputStream = new FileInputStream(dirEntry.toFile());
					BufferedInputStream fileBufferedInputStream = new BufferedInputStream(fileInputStream))
			{
				byte[] buffer = new byte[10240];
				int readNow;
				while ((readNow = fileBufferedInputStream.read(buffer)) != -1)
				{
					zipOutputStream.write(buffer, 0, readNow);
					progressTracker.addProgressWeight(readNow);
					if (Thread.interrupted())
					{
						throw new InterruptedException(IMessagesList.Messages.exportInterrupted());
					}
					if (exportClientFuture.isDone())
					{
						throw new ClientCancellationException();
					}
				}
			}
		}
		finally
		{
			zipOutputStream.closeEntry();
		}
	}

	/**
	 * Lists the failed reports again and sets failureProcessed on those found in the processed
	 * list. They are matched with List.contains, which means ReportDescriptor.equals. Each store
	 * failure is logged and the loop continues. Any failure records PROGRAM_FAILURE for the
	 * current run and returns false.
	 */
	private boolean rewriteReportStatusesAsProcessed(List<ReportDescriptor> processedReportDescriptors)
	{
		boolean success = true;
		synchronized (lock)
		{
			List<ReportDescriptor> failedReportsDescriptors = listFailedReports();
			for (ReportDescriptor reportDescriptor : failedReportsDescriptors)
			{
				if (!processedReportDescriptors.contains(reportDescriptor))
				{
					continue;
				}
				//noinspection PMD.AvoidCatchingGenericException
				try
				{
					ReportInfo reportInfo = reportDescriptor.getReportInfo();
					reportInfo.setFailureProcessed(true);
					Path reportFilePath = getReportFilePath(reportDescriptor.getReportDirPath());
					reportModelYamlPersister.store(reportFilePath, reportInfo);
				}
				catch (Exception e)
				{
					LOGGER.warn(IMessagesList.Messages.failedToMarkPastFailuresAsProcessed(), e);
					success = false;
				}
			}
		}
		if (success)
		{
			LOGGER.info(IMessagesList.Messages.pastReportFailuresSuppressed());
		}
		else
		{
			recordFinalState(ReportStatus.PROGRAM_FAILURE);
			return false;
		}
		return true;
	}

	private boolean isMemoryDump(Path dirEntry)
	{
		// A path with no file name, such as a root, never counts as a dump.
		return dirEntry.getFileName() != null && dirEntry.getFileName().toString().endsWith(MEMORY_DUMP_EXTENSION);
	}

	private boolean isErrorFile(Path dirEntry)
	{
		// Matches by prefix only, so a fatal-error- file with any extension is treated as an error
		// file.
		return dirEntry.getFileName() != null && dirEntry.getFileName().toString().startsWith(FATAL_ERROR_LOG_FILE_NAME_PREFIX);
	}

	private boolean isReportDirectory(Path p)
	{
		// The directory check comes first, so a plain file with a report-like name is ignored.
		return Files.isDirectory(p) && loggingConfigurator.isReportDirPath(p);
	}

	@Nonnull
	private ReportDescriptor createReportDescriptorForReport(Path path)
	{
		// The date comes from the directory name, or is now when the name does not yield one. When
		// the persister returns nothing for report.yml, the report is treated as PROGRAM_FAILURE,
		// so a run that never stored a status still lists as failed. The current flag is true only
		// when the time equals the current report's date-time exactly.
		ZonedDateTime creationZonedDateTime = loggingConfigurator.getCreationTimeFromReportDirNameOrNow(path);
		Optional<ReportInfo> reportInfo = reportModelYamlPersister.load(getReportFilePath(path), ReportInfo.class);
		boolean currentReport = creationZonedDateTime.isEqual(loggingConfigurator.getCurrentReportDateTime());
		return new ReportDescriptor(
				creationZonedDateTime,
				reportInfo.orElse(new ReportInfo(ReportStatus.PROGRAM_FAILURE)),
				currentReport,
				path);
	}

	//CHECKSTYLE.OFF: JavadocMethod
	@SuppressWarnings({"PMD.DataflowAnomalyAnalysis", "PMD.AvoidReassigningParameters"})
	private boolean containsDumps(Path reportPath, @Nullable Path nextReportPath)
	{
		// Finds dumps in two places. First, any dump or error file anywhere under the report
		// directory. Second, a dump or error file in the shared crash directory whose creation
		// time lies at or after this report directory's creation and before the next one's.
		// Example: directories created at 10:00 and 12:00 claim a crash file from 11:30, but not
		// one from 12:00. If this report's creation time is unknown, the crash directory is not
		// considered.
		try (Stream<Path> reportFiles = Files.walk(reportPath))
		{
			if (reportFiles.anyMatch(p -> isMemoryDump(p) || isErrorFile(p)))
			{
				return true;
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		Path errorDir = loggingConfigurator.getLogsParentPath().resolve(OOME_DUMPS_AND_ERROR_DIR_NAME);
		if (Files.exists(errorDir) && Files.isDirectory(errorDir))
		{
			FileTime reportCreationTime = readCreationTime(reportPath);
			if (reportCreationTime == null)
			{
				return false;
			}
			FileTime nextReportCreationTime = readCreationTime(nextReportPath);
			try (Stream<Path> dumpsAndLogs = Files.walk(errorDir))
			{
				return dumpsAndLogs.anyMatch(p -> {
					if (!isMemoryDump(p) && !isErrorFile(p))
					{
						return false;
					}
					FileTime fileCreationTime = readCreationTime(p);
					if (fileCreationTime == null)
					{
						return false;
					}
					return
							reportCreationTime.toMillis() <= fileCreationTime.toMillis()
									&&
									(nextReportCreationTime == null
											||
											fileCreationTime.toMillis() < nextReportCreationTime.toMillis()
									);
				});
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		return false;
	}

	//CHECKSTYLE.ON: JavadocMethod
	@Nullable
	private FileTime readCreationTime(@Nullable Path path)
	{
		// Returns null for a null path or when the file system offers no basic attribute view. An
		// IOException becomes UncheckedIOException, which listFailedReports then reports as a scan
		// failure.
		if (path == null)
		{
			return null;
		}
		try
		{
			BasicFileAttributeView fileAttributeView = Files.getFileAttributeView(path, BasicFileAttributeView.class);
			if (fileAttributeView == null)
			{
				return null;
			}
			return fileAttributeView.readAttributes().creationTime();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private Path getReportFilePath()
	{
		// report.yml lives in the current report directory, while the environment, inventory,
		// stack, dump and attachment files use the current report start directory from the
		// configurator.
		return loggingConfigurator.getCurrentReportDirPath().resolve(REPORT_FILE);
	}

	private Path getReportFilePath(Path path)
	{
		// Used for reports other than the current one. It accepts only paths with a file name that
		// the configurator recognises as report directories.
		Preconditions.checkArgument(path != null, "path must not be null.");
		Preconditions.checkArgument(
				path.getFileName() != null && loggingConfigurator.isReportDirPath(path),
				"path must be a path to a log dir.");
		return path.resolve(REPORT_FILE);
	}

	private Path getEnvironmentFilePath()
	{
		return loggingConfigurator.getCurrentReportStartDirPath().resolve(ENVIRONMENT_FILE);
	}

	private Path getInventoryVersionsFilePath()
	{
		return loggingConfigurator.getCurrentReportStartDirPath().resolve(INVENTORY_VERSIONS_FILE);
	}

	private Path getThreadStacksPath(@Nullable ZonedDateTime dateTime)
	{
		// A null time falls back to now. The formatted text replaces "#", so a suffix S gives
		// thread-stacks-S.txt.
		String newThreadStacksFileNameSuffix = loggingConfigurator.getDateTimeFormatter().format(dateTime != null ? dateTime : ZonedDateTime.now());
		String newThreadStacksFileName = THREAD_STACKS_FILE_TEMPLATE.replace(TEMPLATE_DATE_PLACEHOLDER, newThreadStacksFileNameSuffix);
		return loggingConfigurator.getCurrentReportStartDirPath().resolve(newThreadStacksFileName);
	}

	private Path getMemoryDumpPath(@Nullable ZonedDateTime dateTime)
	{
		// Same naming as the stack file: memory-dump-#.hprof becomes memory-dump-S.hprof for
		// suffix S. The .hprof ending is what isMemoryDump matches.
		String newDumpFileNameSuffix = loggingConfigurator.getDateTimeFormatter().format(dateTime != null ? dateTime : ZonedDateTime.now());
		String newDumpFileName = DUMP_FILE_TEMPLATE.replace(TEMPLATE_DATE_PLACEHOLDER, newDumpFileNameSuffix);
		return loggingConfigurator.getCurrentReportStartDirPath().resolve(newDumpFileName);
	}

	private Path getAttachmentPath(String fileName)
	{
		// Creates the attachments directory on first use; the name is resolved under it as given.
		// An IOException becomes UncheckedIOException, which attach catches and turns into false.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(fileName), "fileName must be not null.");
		try
		{
			Path attachmentsDirPath = loggingConfigurator.getCurrentReportStartDirPath().resolve(ATTACHMENTS_DIR_NAME);
			if (!Files.exists(attachmentsDirPath))
			{
				Files.createDirectory(attachmentsDirPath);
			}
			return loggingConfigurator.getCurrentReportStartDirPath().resolve(ATTACHMENTS_DIR_NAME).resolve(fileName);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private Map<String, String> readInstallerEnv()
	{
		// Keeps variables whose lower-cased name starts with "e1c" or "awt" or contains "java",
		// and drops any whose name contains "pass", "pwd", "key" or "secret". Example: JAVA_HOME
		// is kept, while a JAVA_KEYSTORE_PASS variable is dropped because it contains both "key"
		// and "pass".
		return System.getenv()
				.entrySet()
				.stream()
				.filter(e -> {
					String name = e.getKey().toLowerCase();
					boolean interesting = name.startsWith("e1c") || name.contains("java") || name.startsWith("awt");
					boolean sensitive = name.contains("pass")
							|| name.contains("pwd")
							|| name.contains("key")
							|| name.contains("secret");
					return interesting && !sensitive;
				})
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Marks stops caused by the client completing the future, so the export handler deletes the
	 * ZIP without completing the future again. It extends CancellationException, an unchecked
	 * exception, so it passes through methods that declare only IOException and
	 * InterruptedException.
	 */
	private static class ClientCancellationException extends CancellationException
	{
	}

}
//CHECKSTYLE.ON: ClassFanOutComplexity
