package com._1c.installer.logic.report;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * 보고서 정보를 포함합니다.
 */
public class ReportDescriptor {
    /**
     * 보고서 생성 날짜와 시간
     */
    private final ZonedDateTime reportDateTime;

    /**
     * 보고서 정보
     */
    private final ReportInfo reportInfo;

    /**
     * 현재 세션 보고서인지 여부
     */
    private final boolean current;

    /**
     * 보고서 디렉토리를 가리킵니다.
     */
    private final Path reportDirPath;

    private Boolean containsDumps;


    /**
     * 생성자.
     *
     * @param reportDateTime 날짜 및 시간
     * @param reportInfo     보고서 정보
     * @param current        현재 보고서 표시
     * @param reportDirPath  보고서 디렉토리
     */
    public ReportDescriptor
    (final ZonedDateTime reportDateTime,
     final ReportInfo reportInfo,
     final boolean current,
     final Path reportDirPath) {
        Preconditions.checkArgument(reportDateTime != null, "reportDateTime must not be null");
        Preconditions.checkArgument(reportInfo != null, "reportInfo must not be null");
        Preconditions.checkArgument(reportDirPath != null, "reportDirPath must not be null");
        this.reportDateTime = reportDateTime;
        this.reportInfo = reportInfo;
        this.current = current;
        this.reportDirPath = reportDirPath;
    }


    /**
     * 보고서 생성 날짜와 시간을 반환합니다.
     *
     * @return 보고서 생성 날짜와 시간, 비어 있지 않음.
     */
    @Nonnull
    public ZonedDateTime getReportDateTime() {
        return reportDateTime;
    }

    /**
     * 보고서 정보를 가져옵니다.
     *
     * @return 보고서 정보, 비어 있지 않음
     */
    @Nonnull
    public ReportInfo getReportInfo() {
        return reportInfo;
    }

    /**
     * 현재 세션 보고서인지 여부를 반환합니다.
     *
     * @return 현재 세션 보고서의 경우 {@code true}, 그렇지 않으면 {@code false}
     */
    public boolean isCurrent() {
        return current;
    }

    /**
     * 보고서에 덤프 데이터가 포함되어 있는지 여부를 반환합니다.
     * <p>
     * 값이 정의되지 않은 경우 {@code false}를 반환하며, 정의 여부는 {@code isContainsDumpsDefined} 메서드로 확인할 수 있습니다.
     *
     * @return {@code true}, 보고서에 덤프 데이터가 포함된 경우, 그렇지 않은 경우는 {@code false}.
     */
    public boolean isContainsDumps() {
        return containsDumps != null ? containsDumps.booleanValue() : false;
    }

    /**
     * 보고서에 덤프 데이터가 포함되어 있는지 여부를 지정합니다.
     *
     * @param containsDumps 보고서에 덤프 데이터가 포함되면 {@code true}, 그렇지 않으면 {@code false}.
     */
    public void setContainsDumps(boolean containsDumps) {
        this.containsDumps = containsDumps;
    }

    /**
     * 덤프 데이터 포함 여부가 정의되었는지를 반환합니다.
     *
     * @return 정의된 경우 {@code true}, 정의되지 않은 경우 {@code false}
     */
    public boolean isContainsDumpsDefined() {
        return containsDumps != null;
    }

    /**
     * 보고서 디렉토리의 경로를 가져옵니다.
     *
     * @return 보고서 디렉토리에 대한 경로
     */
    @Nonnull
    public Path getReportDirPath() {
        return reportDirPath;
    }

    /**
     * 처리되지 않은 오류가 포함되어 있는지 확인합니다.
     * <p>
     * 오류가 처리되지 않았고, 상태가 없거나 {@code OPERATION_FAILURE} 또는 {@code PROGRAM_FAILURE}이거나,
     * 현재 세션이 아닌 보고서가 {@code OPENED} 상태이면 처리되지 않은 오류로 간주합니다.
     *
     * @return 처리되지 않은 오류가 있으면 {@code true}, 그렇지 않으면 {@code false}
     */
    public boolean isContainsUnprocessedFailure() {
        if (reportInfo.isFailureProcessed()) {
            return false;
        }
        return (reportInfo.getReportStatus() == null)
                || (reportInfo.getReportStatus() == ReportStatus.OPERATION_FAILURE)
                || (reportInfo.getReportStatus() == ReportStatus.PROGRAM_FAILURE)
                || ((reportInfo.getReportStatus() == ReportStatus.OPENED) && !isCurrent());
    }

    @Override
    public int hashCode() {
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
