/*
 * Exercises the report recording and processing services against the real report folders that the
 * logging configurator points to. Before each test, saveReports takes a snapshot of the bytes of
 * every file in the current report folder and of the list of report folders under the logs parent.
 * After each test, restoreReports empties the current folder, writes the snapshot back and deletes
 * every report folder that was not in the list. Past reports are faked by pastReport as folders
 * holding a log and an optional report.yml. Results are checked by parsing YAML files and reading
 * zip entry names.
 */
package com._1c.installer.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.chassis.gears.io.FileUtil;
import com._1c.installer.logging.LoggingConfigurator;
import com._1c.installer.logic.report.IReportProcessingService;
import com._1c.installer.logic.report.IReportRecordingService;
import com._1c.installer.logic.report.ReportDescriptor;
import com._1c.installer.logic.report.ReportStatus;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** The report folders are one set per JVM: each test puts back the current report and removes the folders it made. */
class ReportsTest extends InstallerTestBase {
    /**
     * The fake past report names differ only in their last digit, so in name order they run
     * FAILED, OPENED, NO_STATUS, CLOSED, PROCESSED. The failed ones are expected back from the
     * processing service in that same order.
     */
    private static final String FAILED = "2001-02-03_04-05-01";
    private static final String OPENED = "2001-02-03_04-05-02";
    private static final String NO_STATUS = "2001-02-03_04-05-03";
    private static final String CLOSED = "2001-02-03_04-05-04";
    private static final String PROCESSED = "2001-02-03_04-05-05";

    /**
     * JUnit builds a new instance for each test by default, so the current report folder is looked
     * up again for every test.
     */
    private final LoggingConfigurator logging = LoggingConfigurator.getInstance();
    private final Path current = logging.getCurrentReportDirPath();
    /**
     * Snapshot of the current report folder, keyed by file path. Besides the restore, newFile uses
     * these keys to tell the files a test created from the older ones.
     */
    private final Map<Path, byte[]> saved = new HashMap<>();
    /**
     * Report folders that existed before the test. restoreReports deletes every other folder under
     * the logs parent.
     */
    private List<Path> logsBefore;
    private IReportRecordingService reports;

    @BeforeEach
    void saveReports() throws IOException {
        // Copies each file's bytes so that a test can delete or rewrite report.yml and still have
        // it put back afterwards.
        for (Path file : list(current)) {
            saved.put(file, Files.readAllBytes(file));
        }
        logsBefore = list(logging.getLogsParentPath());
        reports = injector.getInstance(IReportRecordingService.class);
    }

    @AfterEach
    void restoreReports() throws IOException {
        // Clears the current folder before the saved files are written back. This way files the
        // test created, such as thread stacks or memory dumps, do not survive, and the restored
        // files regain their original bytes.
        for (Path file : list(current)) {
            FileUtil.delete(file, 5, 10, TimeUnit.MILLISECONDS);
        }
        for (Map.Entry<Path, byte[]> file : saved.entrySet()) {
            Files.write(file.getKey(), file.getValue());
        }
        // Checks each folder by path equality against the snapshot list, so only folders made
        // during the test, such as the fake past reports, are removed.
        for (Path dir : list(logging.getLogsParentPath())) {
            if (!logsBefore.contains(dir)) {
                FileUtil.delete(dir, 5, 10, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Deleting report.yml makes recordInitialState see a fresh report: the first call writes it
     * and returns true, and the second returns false. recordDistroInfo returns false while no
     * distro is open and true once the sample is opened. installer.version is cleared in finally
     * so later tests do not see it.
     */
    @Test
    void recordsStateEnvironmentAndDistroInCurrentReport() throws Exception {
        Files.deleteIfExists(current.resolve("report.yml"));
        System.setProperty("installer.version", "2.1.0-rc.1");
        try {
            assertTrue(reports.recordInitialState());
            assertFalse(reports.recordInitialState());
            assertTrue(reports.recordEnvironmentInfo());
            assertFalse(reports.recordDistroInfo());
        } finally {
            System.clearProperty("installer.version");
        }
        // An initial state alone leaves the report marked OPENED. environment.yml holds the OS,
        // the architecture and Java details, plus the installer version taken from the system
        // property.
        assertEquals("OPENED", yaml("report.yml").get("report-status"));
        Map<String, Object> environment = yaml("environment.yml");
        assertEquals("LINUX", environment.get("os"));
        assertEquals(Map.of("version", "2.1.0-rc.1"), environment.get("installer"));
        assertTrue(environment.containsKey("arch") && environment.containsKey("java"));

        // Once a distro is open, its id, version, OS and architecture are added to the same
        // environment.yml under distro.
        open(SAMPLE_DISTRO);
        assertTrue(reports.recordDistroInfo());
        assertEquals(Map.of("id", "example-distro", "version", "1.0.0", "os", "LINUX", "arch", "X86_64"),
                yaml("environment.yml").get("distro"));
    }

    /**
     * Final statuses rank CLOSED below OPERATION_FAILURE, and OPERATION_FAILURE below
     * PROGRAM_FAILURE. A call returns true and rewrites report-status only when the new status
     * ranks higher. OPENED is refused as a final status.
     */
    @Test
    void finalStatusReplacesOnlyALessCriticalOne() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> reports.recordFinalState(ReportStatus.OPENED));
        assertTrue(reports.recordFinalState(ReportStatus.CLOSED));
        assertTrue(reports.recordFinalState(ReportStatus.OPERATION_FAILURE));
        assertFalse(reports.recordFinalState(ReportStatus.CLOSED));
        assertEquals("OPERATION_FAILURE", yaml("report.yml").get("report-status"));
        assertTrue(reports.recordFinalState(ReportStatus.PROGRAM_FAILURE));
        assertFalse(reports.recordFinalState(ReportStatus.OPERATION_FAILURE));
        assertEquals("PROGRAM_FAILURE", yaml("report.yml").get("report-status"));
    }

    /**
     * With no distro open, tracking returns false. After the install, inventory-versions.yml
     * should list 1 then 2. Recording 2 again returns false and adds nothing, 7 is appended, and 0
     * is rejected with IllegalArgumentException.
     */
    @Test
    void tracksInventoryVersionsCommittedInSession() throws Exception {
        assertFalse(reports.recordInitialInventoryVersionAndTrackFollowing());
        open(SAMPLE_DISTRO);
        assertTrue(reports.recordInitialInventoryVersionAndTrackFollowing());

        assertEquals("onInstallationComplete", install("example-docs").await());
        assertEquals(List.of(1, 2), yaml("inventory-versions.yml").get("inventory-versions"));
        assertFalse(reports.recordInventoryVersion(2));
        assertTrue(reports.recordInventoryVersion(7));
        assertEquals(List.of(1, 2, 7), yaml("inventory-versions.yml").get("inventory-versions"));
        assertThrows(IllegalArgumentException.class, () -> reports.recordInventoryVersion(0));
    }

    /**
     * Both calls write new files into the current report folder. newFile finds each one by name
     * prefix and suffix among the files absent from the snapshot. The stack dump must name the
     * calling thread in quotes, and the heap dump must not be empty.
     */
    @Test
    void recordsThreadStacksAndMemoryDump() throws Exception {
        assertTrue(reports.recordThreadStacks());
        assertTrue(reports.recordMemoryDump());

        Path stacks = newFile("thread-stacks-", ".txt");
        assertTrue(Files.readString(stacks).contains("\"" + Thread.currentThread().getName() + "\""));
        assertTrue(Files.size(newFile("memory-dump-", ".hprof")) > 0);
    }

    @Test
    void listsSuppressesExportsAndCleansFailedReports() throws Exception {
        open(SAMPLE_DISTRO);
        assertEquals("onInstallationComplete", install("example-docs").await());
        // A fresh report.yml is written for the current report. names() keeps only the 2001-
        // folders, so whether the current report is listed does not affect the assertions.
        Files.deleteIfExists(current.resolve("report.yml"));
        reports.recordInitialState();
        // FAILED alone gets an inventory-versions file naming version 1 and a .hprof file. That
        // makes it the only report with dumps and the only one whose export carries inventory
        // data.
        pastReport(FAILED, "OPERATION_FAILURE", false);
        Files.writeString(logging.getLogsParentPath().resolve(FAILED).resolve("inventory-versions.yml"),
                "inventory-versions:\n- 1\n");
        Files.writeString(logging.getLogsParentPath().resolve(FAILED).resolve("memory-dump-1.hprof"), "heap");
        // Expected classification: OPENED and a folder with no report.yml both count as failed,
        // and CLOSED does not. PROCESSED is excluded even though it is a PROGRAM_FAILURE, because
        // its failure-processed flag is true.
        pastReport(OPENED, "OPENED", false);
        pastReport(NO_STATUS, null, false);
        pastReport(CLOSED, "CLOSED", false);
        pastReport(PROCESSED, "PROGRAM_FAILURE", true);
        IReportProcessingService processing = injector.getInstance(IReportProcessingService.class);

        List<ReportDescriptor> failed = processing.listFailedReports();
        assertEquals(List.of(FAILED, OPENED, NO_STATUS), names(failed));
        assertEquals(List.of(true, false, false),
                failed.stream().map(ReportDescriptor::isContainsDumps).collect(Collectors.toList()));
        assertTrue(processing.hasUnsuppressedFailedReports());

        // Suppression runs asynchronously, so its future is awaited before the flags are checked.
        // Suppressed reports still count as failed but no longer as unsuppressed. String.valueOf
        // accepts the flag whether YAML loads it as a boolean or as a string.
        processing.suppressFailedReports().get(30, TimeUnit.SECONDS);
        assertFalse(processing.hasUnsuppressedFailedReports());
        assertTrue(processing.hasFailedReports());
        assertEquals("true", String.valueOf(yaml(FAILED, "report.yml").get("failure-suppressed")));

        // Exports the three failed reports into one zip. Each report sits under its folder name,
        // and NO_STATUS appears as a directory entry. The inventory file sits under
        // inventory-versions next to a non-empty v1 folder. With false passed as the second
        // argument, no .hprof entries are expected, and CLOSED is never included.
        Path zip = temp.resolve("failed.zip");
        List<Double> progress = new ArrayList<>();
        List<String> phases = new ArrayList<>();
        List<ReportDescriptor> exported = processing.exportFailedLogs(zip, false, progress::add, phases::add)
                .get(30, TimeUnit.SECONDS);
        assertEquals(List.of(FAILED, OPENED, NO_STATUS), names(exported));
        List<String> entries = zipEntries(zip);
        assertTrue(entries.contains(FAILED + "/report.yml") && entries.contains(NO_STATUS + "/"), entries::toString);
        assertTrue(entries.contains(FAILED + "/inventory-versions/inventory-versions.yml"), entries::toString);
        String version = FAILED + "/inventory-versions/v1/";
        assertTrue(entries.stream().anyMatch(e -> e.startsWith(version) && !e.equals(version)), entries::toString);
        assertFalse(entries.stream().anyMatch(e -> e.endsWith(".hprof") || e.startsWith(CLOSED)), entries::toString);
        // Phase messages count the reports as "1 of 3" and end with a completion message, and
        // every progress value lies between 0 and 1. After the export, each exported report is
        // marked failure-processed, so none still counts as failed.
        assertTrue(phases.get(0).startsWith("1 of 3 failure information is being exported (dated "), phases::toString);
        assertEquals("Failure report export completed.", phases.get(phases.size() - 1));
        assertTrue(progress.stream().allMatch(p -> p >= 0 && p <= 1), progress::toString);
        assertFalse(processing.hasFailedReports());
        assertEquals("true", String.valueOf(yaml(OPENED, "report.yml").get("failure-processed")));

        // Recreates FAILED as a fresh program failure so that cleanFailedReports has something to
        // delete. That call keeps CLOSED, whereas cleanAllReports removes past folders of any
        // status but leaves the current report.yml in place.
        pastReport(FAILED, "PROGRAM_FAILURE", false);
        assertTrue(processing.cleanFailedReports());
        assertFalse(Files.exists(logging.getLogsParentPath().resolve(FAILED)));
        assertTrue(Files.exists(logging.getLogsParentPath().resolve(CLOSED)));
        assertTrue(processing.cleanAllReports());
        assertFalse(Files.exists(logging.getLogsParentPath().resolve(CLOSED)));
        assertFalse(Files.exists(logging.getLogsParentPath().resolve(OPENED)));
        assertTrue(Files.exists(current.resolve("report.yml")));
    }

    /**
     * Moving the logs parent away makes the scan of report folders fail, and the suppression
     * future must fail with an UncheckedIOException cause. The folder is moved back in finally so
     * that restoreReports and later tests find it.
     */
    @Test
    void suppressionEndsInFailureWhenReportFoldersCannotBeScanned() throws Exception {
        IReportProcessingService processing = injector.getInstance(IReportProcessingService.class);
        Path logs = logging.getLogsParentPath();
        Path moved = Files.move(logs, logs.resolveSibling(logs.getFileName() + "-moved"));
        try {
            ExecutionException failure = assertThrows(ExecutionException.class,
                    () -> processing.suppressFailedReports().get(10, TimeUnit.SECONDS));
            assertInstanceOf(UncheckedIOException.class, failure.getCause());
        } finally {
            Files.move(moved, logs);
        }
    }

    /**
     * Always writes an app.log, and writes a report.yml only when status is not null, with
     * suppression false and the processed flag as given. createDirectories and writeString both
     * accept an existing folder, so a test can rewrite a report's status.
     */
    private void pastReport(String name, String status, boolean processed) throws IOException {
        Path dir = Files.createDirectories(logging.getLogsParentPath().resolve(name));
        Files.writeString(dir.resolve("app.log"), "log of " + name);
        if (status != null) {
            Files.writeString(dir.resolve("report.yml"), "report-status: " + status
                    + "\nfailure-suppressed: false\nfailure-processed: " + processed + "\n");
        }
    }

    /**
     * Maps descriptors to folder names in the service's order and drops any name not starting with
     * 2001-, such as the current report.
     */
    private static List<String> names(List<ReportDescriptor> reports) {
        return reports.stream().map(r -> r.getReportDirPath().getFileName().toString())
                .filter(n -> n.startsWith("2001-")).collect(Collectors.toList());
    }

    /**
     * Returns the first file in the current folder, absent from the snapshot, whose name starts
     * with prefix and whose path ends with suffix. Throws NoSuchElementException if there is none.
     */
    private Path newFile(String prefix, String suffix) throws IOException {
        return list(current).stream().filter(f -> !saved.containsKey(f))
                .filter(f -> f.getFileName().toString().startsWith(prefix) && f.toString().endsWith(suffix))
                .findFirst().orElseThrow();
    }

    /**
     * Loads a YAML file of the current report as a map. A missing file makes readString throw.
     */
    private Map<String, Object> yaml(String file) throws IOException {
        return new Yaml().load(Files.readString(current.resolve(file)));
    }

    /**
     * Same as above, for a file in the named past report folder under the logs parent.
     */
    private Map<String, Object> yaml(String report, String file) throws IOException {
        return new Yaml().load(Files.readString(logging.getLogsParentPath().resolve(report).resolve(file)));
    }

    /**
     * Returns entry names in the archive's order. Directory entries keep their trailing slash,
     * which is what the NO_STATUS check relies on.
     */
    private static List<String> zipEntries(Path zip) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            return file.stream().map(ZipEntry::getName).collect(Collectors.toList());
        }
    }

    /**
     * Lists only the direct children of the folder. The stream is closed so the directory handle
     * is released.
     */
    private static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.collect(Collectors.toList());
        }
    }
}
