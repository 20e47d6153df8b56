package com._1c.installer.logic.report;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * 설치 프로그램에 대한 정보(버전)를 포함합니다.
 */
public final class ReportInstallerInfo {
    private String version;


    /**
     * 기본 생성자.
     */
    public ReportInstallerInfo() {
    }

    /**
     * 생성자.
     *
     * @param version 설치 프로그램 버전 또는 {@code null}
     */
    public ReportInstallerInfo(@Nullable final String version) {
        this.version = version;
    }

    /**
     * 설치 프로그램 버전을 반환합니다.
     *
     * @return 설치 프로그램 버전 또는 {@code null}
     */
    @Nullable
    public String getVersion() {
        return version;
    }

    /**
     * 설치 프로그램 버전을 지정합니다.
     *
     * @param version 설치 프로그램 버전 또는 {@code null}
     */
    public void setVersion(@Nullable final String version) {
        this.version = version;
    }

    @Override
    public boolean equals(final Object that) {
        if (this == that) {
            return true;
        }
        if (that == null || getClass() != that.getClass()) {
            return false;
        }
        final ReportInstallerInfo thatInfo = (ReportInstallerInfo) that;
        return Objects.equals(version, thatInfo.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version);
    }

    @Override
    public String toString() {
        return "ReportInstallerInfo {"
                + "version='" + version + '\''
                + '}';
    }
}
