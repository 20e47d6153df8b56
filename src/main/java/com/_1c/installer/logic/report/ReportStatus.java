package com._1c.installer.logic.report;

/**
 * Report status.
 */
public enum ReportStatus {
    /**
     * The report is open.
     */
    OPENED,
    /**
     * The report is closed.
     */
    CLOSED,
    /**
     * The report was terminated due to an operation failure.
     */
    OPERATION_FAILURE,
    /**
     * The report was terminated due to a program error.
     */
    PROGRAM_FAILURE,
}
