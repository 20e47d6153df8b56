package com._1c.installer.logic.report;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Contains report information.
 */
public class ReportDescriptor {
    /**
     * Report creation date and time
     */
    private final ZonedDateTime reportDateTime;

    /**
     * Report information
     */
    private final ReportInfo reportInfo;

    /**
     * Whether this is the current session report
     */
    private final boolean current;

    /**
     * Points to the report directory.
     */
    private final Path reportDirPath;

    /**
     * Three states: null means not yet determined, which is distinct from false, and
     * isContainsDumpsDefined tells them apart. Unlike the other fields it is mutable and left out
     * of equals and hashCode.
     */
    private Boolean containsDumps;


    /**
     * Constructor.
     *
     * @param reportDateTime date and time
     * @param reportInfo     report information
     * @param current        current report flag
     * @param reportDirPath  report directory
     */
    public ReportDescriptor
    (final ZonedDateTime reportDateTime,
     final ReportInfo reportInfo,
     final boolean current,
     final Path reportDirPath) {
        // checkArgument is used, so a null argument throws IllegalArgumentException rather than
        // NullPointerException.
        Preconditions.checkArgument(reportDateTime != null, "reportDateTime must not be null");
        Preconditions.checkArgument(reportInfo != null, "reportInfo must not be null");
        Preconditions.checkArgument(reportDirPath != null, "reportDirPath must not be null");
        this.reportDateTime = reportDateTime;
        this.reportInfo = reportInfo;
        this.current = current;
        this.reportDirPath = reportDirPath;
    }


    /**
     * Returns the report creation date and time.
     *
     * @return report creation date and time, not empty.
     */
    @Nonnull
    public ZonedDateTime getReportDateTime() {
        return reportDateTime;
    }

    /**
     * Gets the report information.
     *
     * @return report information, not empty
     */
    @Nonnull
    public ReportInfo getReportInfo() {
        return reportInfo;
    }

    /**
     * Returns whether this is the current session report.
     *
     * @return {@code true} for the current session report, {@code false} otherwise
     */
    public boolean isCurrent() {
        return current;
    }

    /**
     * Returns whether the report contains dump data.
     * <p>
     * Returns {@code false} if the value is not defined; whether it is defined can be checked with the {@code isContainsDumpsDefined} method.
     *
     * @return {@code true} if the report contains dump data, {@code false} otherwise.
     */
    public boolean isContainsDumps() {
        // An undetermined value reads as false; callers that must tell the two apart check
        // isContainsDumpsDefined first.
        return containsDumps != null ? containsDumps.booleanValue() : false;
    }

    /**
     * Sets whether the report contains dump data.
     *
     * @param containsDumps {@code true} if the report contains dump data, {@code false} otherwise.
     */
    public void setContainsDumps(boolean containsDumps) {
        // Once set, the value can be changed but never returned to undefined.
        this.containsDumps = containsDumps;
    }

    /**
     * Returns whether the presence of dump data is defined.
     *
     * @return {@code true} if defined, {@code false} if not defined
     */
    public boolean isContainsDumpsDefined() {
        return containsDumps != null;
    }

    /**
     * Gets the path of the report directory.
     *
     * @return path to the report directory
     */
    @Nonnull
    public Path getReportDirPath() {
        return reportDirPath;
    }

    /**
     * Checks whether the report contains an unprocessed failure.
     * <p>
     * If the failure has not been processed and the status is absent, {@code OPERATION_FAILURE} or {@code PROGRAM_FAILURE},
     * or a report not of the current session is in the {@code OPENED} status, it is considered an unprocessed failure.
     *
     * @return {@code true} if there is an unprocessed failure, {@code false} otherwise
     */
    public boolean isContainsUnprocessedFailure() {
        // A processed failure never counts, whatever its status.
        if (reportInfo.isFailureProcessed()) {
            return false;
        }
        // A null status counts as a failure and CLOSED never does. OPENED counts only for a report
        // that is not the current session's: OPENED and current gives false, OPENED from another
        // session gives true.
        return (reportInfo.getReportStatus() == null)
                || (reportInfo.getReportStatus() == ReportStatus.OPERATION_FAILURE)
                || (reportInfo.getReportStatus() == ReportStatus.PROGRAM_FAILURE)
                || ((reportInfo.getReportStatus() == ReportStatus.OPENED) && !isCurrent());
    }

    @Override
    public int hashCode() {
        // Identity is the report directory alone, so two descriptors for the same directory are
        // equal even if their date, info or dump flag differ.
        return reportDirPath.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that == null) return false;
        if (getClass() != that.getClass()) return false;
        ReportDescriptor thatDescriptor = (ReportDescriptor) that;
        return Objects.equals(this.reportDirPath, thatDescriptor.reportDirPath);
    }

    @Override
    public String toString() {
        return "ReportDescriptor {"
                + "\n reportDateTime=" + reportDateTime
                + ",\n reportInfo=" + reportInfo
                + ",\n current=" + current
                + ",\n reportDirPath=" + reportDirPath
                + ",\n containsDumps=" + containsDumps
                + "\n}";
    }
}
