package com._1c.installer.logic.report;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * 설치 실패 보고서 정보.
 */
public class ReportInfo {
    /**
     * 설치 실패 보고서 상태
     */
    private ReportStatus reportStatus;

    /**
     * 오류가 억제되었는지 여부.
     */
    private boolean failureSuppressed;

    /**
     * 오류가 처리되었는지 여부.
     */
    private boolean failureProcessed;

    /**
     * 기본 생성자.
     */
    public ReportInfo() {
    }

    /**
     * 생성자.
     *
     * @param reportStatus 보고서 상태
     */
    public ReportInfo(@Nullable final ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    /**
     * 생성자.
     *
     * @param reportStatus      보고서 상태
     * @param failureSuppressed 오류가 억제되었는지 여부
     * @param failureProcessed  오류가 처리되었는지 여부
     */
    public ReportInfo(@Nullable final ReportStatus reportStatus, final boolean failureSuppressed,
                      final boolean failureProcessed) {
        this.reportStatus = reportStatus;
        this.failureSuppressed = failureSuppressed;
        this.failureProcessed = failureProcessed;
    }

    /**
     * 보고서 상태를 반환합니다.
     *
     * @return 보고서 상태 또는 상태를 알 수 없는 경우 {@code null}
     */
    @Nullable
    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    /**
     * 보고서 상태를 지정합니다.
     *
     * @param reportStatus 보고서 상태
     */
    public void setReportStatus(@Nullable final ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    /**
     * 오류가 억제되었는지 여부를 반환합니다.
     *
     * @return 억제된 경우 {@code true}, 그렇지 않으면 {@code false}
     */
    public boolean isFailureSuppressed() {
        return failureSuppressed;
    }

    /**
     * 오류가 억제되었는지 여부를 지정합니다.
     *
     * @param failureSuppressed 억제된 경우 {@code true}, 그렇지 않으면 {@code false}
     */
    public void setFailureSuppressed(final boolean failureSuppressed) {
        this.failureSuppressed = failureSuppressed;
    }

    /**
     * 오류가 처리되었는지 여부를 반환합니다.
     *
     * @return {@code true}, 처리된 경우, 그렇지 않은 경우는 {@code false}.
     */
    public boolean isFailureProcessed() {
        return failureProcessed;
    }

    /**
     * 오류가 처리되었는지 여부를 지정합니다.
     *
     * @param failureProcessed {@code true}, 처리된 경우, 그렇지 않은 경우는 {@code false}.
     */
    public void setFailureProcessed(final boolean failureProcessed) {
        this.failureProcessed = failureProcessed;
    }

    @Override
    public int hashCode() {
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
