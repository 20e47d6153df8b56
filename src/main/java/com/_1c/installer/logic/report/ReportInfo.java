package com._1c.installer.logic.report;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Installation failure report information.
 */
public class ReportInfo {
    /**
     * Installation failure report status
     */
    private ReportStatus reportStatus;

    /**
     * Whether the failure has been suppressed.
     */
    private boolean failureSuppressed;

    /**
     * Whether the failure has been processed.
     */
    private boolean failureProcessed;

    /**
     * Default constructor.
     */
    public ReportInfo() {
    }

    /**
     * Constructor.
     *
     * @param reportStatus report status
     */
    public ReportInfo(@Nullable final ReportStatus reportStatus) {
        // Leaves failureSuppressed and failureProcessed false.
        this.reportStatus = reportStatus;
    }

    /**
     * Constructor.
     *
     * @param reportStatus      report status
     * @param failureSuppressed whether the failure has been suppressed
     * @param failureProcessed  whether the failure has been processed
     */
    public ReportInfo(@Nullable final ReportStatus reportStatus, final boolean failureSuppressed,
                      final boolean failureProcessed) {
        this.reportStatus = reportStatus;
        this.failureSuppressed = failureSuppressed;
        this.failureProcessed = failureProcessed;
    }

    /**
     * Returns the report status.
     *
     * @return report status, or {@code null} if the status is unknown
     */
    @Nullable
    public ReportStatus getReportStatus() {
        // Null is a valid state: ReportDescriptor treats an unprocessed report with a null status
        // as a failure.
        return reportStatus;
    }

    /**
     * Sets the report status.
     *
     * @param reportStatus report status
     */
    public void setReportStatus(@Nullable final ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    /**
     * Returns whether the failure has been suppressed.
     *
     * @return {@code true} if suppressed, {@code false} otherwise
     */
    public boolean isFailureSuppressed() {
        // Suppressed and processed are independent flags; nothing in this class links them.
        return failureSuppressed;
    }

    /**
     * Sets whether the failure has been suppressed.
     *
     * @param failureSuppressed {@code true} if suppressed, {@code false} otherwise
     */
    public void setFailureSuppressed(final boolean failureSuppressed) {
        this.failureSuppressed = failureSuppressed;
    }

    /**
     * Returns whether the failure has been processed.
     *
     * @return {@code true} if processed, {@code false} otherwise.
     */
    public boolean isFailureProcessed() {
        // Once true, ReportDescriptor.isContainsUnprocessedFailure returns false regardless of
        // status.
        return failureProcessed;
    }

    /**
     * Sets whether the failure has been processed.
     *
     * @param failureProcessed {@code true} if processed, {@code false} otherwise.
     */
    public void setFailureProcessed(final boolean failureProcessed) {
        this.failureProcessed = failureProcessed;
    }

    @Override
    public int hashCode() {
        // All fields are mutable and feed the hash, so changing one after the object is placed in
        // a hash-based collection leaves it unfindable there.
        return Objects.hash(reportStatus, failureProcessed, failureSuppressed);
    }

    @Override
    public boolean equals(final Object that) {
        if (this == that) {
            return true;
        }
        if (that == null) {
            return false;
        }
        if (getClass() != that.getClass()) {
            return false;
        }
        final ReportInfo thatInfo = (ReportInfo) that;
        // All three fields must match; the status is compared null-safely.
        return Objects.equals(reportStatus, thatInfo.reportStatus)
                && (failureProcessed == thatInfo.failureProcessed)
                && (failureSuppressed == thatInfo.failureSuppressed);
    }

    @Override
    public String toString() {
        return "ReportInfo{"
                + "reportStatus=" + reportStatus
                + ", failureSuppressed=" + failureSuppressed
                + ", failureProcessed=" + failureProcessed
                + '}';
    }
}
