package com._1c.installer.logic.report;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Used to record installation information in the report.
 */
@ThreadSafe
public interface IReportRecordingService {
    /**
     * Records the initial installation state in the report.
     *
     * @return {@code true} if the operation completed successfully, {@code false} otherwise
     */
    boolean recordInitialState();

    /**
     * Records the final state in the report.
     *
     * @param finalStatus status to be associated with the report.
     * @return {@code true} if recording succeeded, {@code false} if it failed
     */
    boolean recordFinalState(final ReportStatus finalStatus);

    /**
     * Records the user environment information in the report.
     *
     * @return {@code true} if recording succeeded, {@code false} if it failed
     */
    boolean recordEnvironmentInfo();

    /**
     * Records information about the distro in the report.
     *
     * @return {@code true} if recording succeeded, {@code false} if it failed
     */
    boolean recordDistroInfo();

    /**
     * Records the initial inventory version in the report and tracks subsequent version changes.
     *
     * @return {@code true} if recording succeeded, {@code false} if it failed
     */
    boolean recordInitialInventoryVersionAndTrackFollowing();

    /**
     * Records the specified inventory version in the report.
     *
     * @param inventoryVersion inventory version to record
     * @return {@code true} if recording succeeded, {@code false} if it failed
     */
    boolean recordInventoryVersion(final int inventoryVersion);

    /**
     * Records stack traces of the running threads in the report.
     *
     * @return {@code true} if recording succeeded, {@code false} if it failed
     */
    boolean recordThreadStacks();

    /**
     * Records a memory dump in the report.
     *
     * @return {@code true} if recording succeeded, {@code false} if it failed
     */
    boolean recordMemoryDump();

}
