/*
 * Declares the localized texts used by report management, covering the report lifecycle, export
 * progress and failures while writing, scanning or exporting files. Each method returns its
 * default text, or a translation, through the shared Messages proxy. Numbered placeholders take
 * the method's arguments in declaration order.
 */
package com._1c.installer.logic.impl.reportmanager;

import com._1c.installer.logic.report.ReportStatus;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.file.Path;

/**
 * Localized strings.
 */
@Localizable
public interface IMessagesList
{
	/**
	 * Built once from the interface and imported statically by classes in this package, so every
	 * message lookup goes through this single instance.
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	/**
	 * The field name fills {0}; the YAML persister raises this message when reading a field
	 * reflectively fails.
	 */
	@DefaultString("Cannot extract field value: {0}.")
	String cannotExtractFieldValue(String fieldName);

	@DefaultString("Cannot convert object to string.")
	String cannotConvertToString();

	/**
	 * Logged at info level without the exception when the YAML file cannot be read, after which
	 * loading returns an empty result.
	 */
	@DefaultString("Cannot read file.")
	String cannotLoadFile();

	/**
	 * Logged as a warning, with the exception, when the YAML parser rejects the file content;
	 * loading then returns an empty result.
	 */
	@DefaultString("Cannot deserialize data.")
	String cannotDeserializeData();

	@DefaultString("Failed to write environment description.")
	String failedToWriteEnvironmentDescription();

	@DefaultString("Failed to record inventory version transition.")
	String failedToRecordInventoryVersionTransition();

	@DefaultString("Failed to scan report directories.")
	String failedToScanReportDirectories();

	/**
	 * Path arguments such as this one fill the quoted {0} placeholder.
	 */
	@DefaultString("Failed to delete report directory \"{0}\".")
	String failedToDeleteReportDirectory(Path reportDirName);

	@DefaultString("Failed to export report directories.")
	String failedToExportReportDirectories();

	@DefaultString("Failed to export current report directory: \"{0}\".")
	String failedToExportCurrentReportDirectory(Path name);

	@DefaultString("Failed to export failure reports into zip-archive \"{0}\".")
	String failedToCreateZip(Path archive);

	@DefaultString("Failed to export some failure reports into zip-archive \"{0}\".")
	String failedToExportAllAsZip(Path archive);

	@DefaultString("Failed to export failure reports into zip-archive \"{0}\".")
	String failedToExportAsZip(Path archive);

	@DefaultString("Current strat failure details are being exported.")
	String curentReportExport();

	@DefaultString("Failed to write report info.")
	String failedToWriteReportInfo();

	@DefaultString("Failed to write threads stacks.")
	String failedToCreateStacksFile();

	/**
	 * Logged as a warning whenever creating the heap dump throws anything, after which the dump
	 * method returns false.
	 */
	@DefaultString("Failed to create memory dump.")
	String failedToDumpHeap();

	@DefaultString("File \"{0}\" has been created.")
	String fileCreated(Path fileName);

	@DefaultString("File \"{0}\" has been updated.")
	String fileUpdated(Path fileName);

	@DefaultString("Failed to write the attachment \"{0}\".")
	String failedToWriteAttachment(String fileName);

	@DefaultString("Failed to suppress past failures.")
	String failedToSuppressPastFailures();

	@DefaultString("Failed to mark past failures as processed .")
	String failedToMarkPastFailuresAsProcessed();

	@DefaultString("Past failures suppressed.")
	String pastReportFailuresSuppressed();

	@DefaultString("Failed to write initial inventory version info since session is not open.")
	String failedToWriteInitialInventoryVersionSessionIsClosed();

	@DefaultString("Failed to write initial inventory version info or track the following.")
	String failedToWriteInitialInventoryVersionOrTrackFollowing();

	@DefaultString("Failures information export has been interrupted.")
	String exportInterrupted();

	/**
	 * Placeholders follow argument order, not text order: the date is {0} but appears last, so
	 * exported 3 and total 10 read "3 of 10 failure information is being exported (dated <date>)".
	 */
	@DefaultString("{1} of {2} failure information is being exported (dated {0}).")
	String reportExport(String dateString, int exported, int total);

	@DefaultString("Failure logs and crash memory dumps are going to be exported.")
	String dumpsAndErrorFilesExport();

	@DefaultString("Failure report export completed.")
	String reportExportCompleted();

	@DefaultString("Failure report export failed.")
	String reportExportFailed();

	@DefaultString("Failure report export cancelled.")
	String reportExportInterrupted();

	@DefaultString("\"{0}\" does not represent a directory.")
	String notADirectory(Path zipLocation);

	@DefaultString("Failed to fetch distro description.")
	String failedToFindDistroInfo();

	@DefaultString("Failed to record distro description.")
	String failedToRecordDistroInfo();

	@DefaultString("Distro description has been recorded.")
	String distroInfoRecorded();

	/**
	 * The report lifecycle messages state the change each stage makes to report.yml: it is created
	 * on open and updated on close and on every recorded failure.
	 */
	@DefaultString("Report opened (file report.yml has been created).")
	String reportOpened();

	@DefaultString("Report closed (file report.yml has been updated).")
	String reportClosed();

	@DefaultString("Operation failure has been recorded (file report.yml has been updated).")
	String reportOperationFailure();

	@DefaultString("Program failure has been recorded (file report.yml has been updated).")
	String reportProgramFailure();

	/**
	 * The status that matched no known case fills {0}.
	 */
	@DefaultString("Report closed with the unknown status: {0} (file report.yml has been updated).")
	String reportClosedWithUnknownStatus(ReportStatus reportStatus);

	@DefaultString("Failed to add JVM arguments into report.")
	String failedToFetchJvmArgs();
}
