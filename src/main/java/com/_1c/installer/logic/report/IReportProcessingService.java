package com._1c.installer.logic.report;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Processes failure reports.
 */
public interface IReportProcessingService {

    /**
     * Checks whether failure reports exist in the system.
     *
     * @return {@code true} if there are reports
     */
    boolean hasFailedReports();

    /**
     * Checks whether there are unsuppressed failure reports in the system.
     *
     * @return {@code true} if there are unsuppressed failure reports
     */
    boolean hasUnsuppressedFailedReports();

    /**
     * Returns the list of failure reports.
     *
     * @return list of {@code ReportDescriptor}, the result is never {@code null}.
     */
    @Nonnull
    List<ReportDescriptor> listFailedReports();

    /**
     * Marks failure reports as suppressed.
     *
     * @return {@code CompletableFuture} that completes when all reports have been processed.
     */
    @Nonnull
    CompletableFuture<Void> suppressFailedReports();

    /**
     * Exports failure reports.
     *
     * @param zipFilePath      ZIP file to export the reports to.
     * @param includeDumps     whether to include dumps.
     * @param progressListener progress listener
     * @param messageListener  message listener
     * @return {@code CompletableFuture} containing the list of exported reports. The result is never {@code null}.
     */
    @Nonnull
    CompletableFuture<List<ReportDescriptor>> exportFailedLogs(final Path zipFilePath, final boolean includeDumps,
                                                               final Consumer<Double> progressListener,
                                                               final Consumer<String> messageListener);

    /**
     * Removes all failed reports.
     *
     * @return {@code true}, if cleaned
     * {@code false}, if the reports could not be removed
     */
    boolean cleanFailedReports();

    /**
     * Removes all reports.
     *
     * @return {@code true}, if cleaned
     * {@code false}, if the reports could not be removed
     */
    boolean cleanAllReports();
}
