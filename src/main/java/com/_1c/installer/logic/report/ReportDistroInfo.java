package com._1c.installer.logic.report;

import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.OsType;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * 설치를 시작한 배포에 대한 정보.
 */
public final class ReportDistroInfo {
    private String id;
    private String version;
    private OsType os;
    private Architecture arch;

    /**
     * 기본 생성자.
     */
    public ReportDistroInfo() {
    }

    /**
     * 생성자.
     *
     * @param id      배포 구성 요소 식별자 또는 {@code null}
     * @param version 배포 구성 요소 버전 또는 {@code null}
     * @param os      배포 운영 체제 또는 {@code null}
     * @param arch    배포 CPU 아키텍처 또는 {@code null}
     */
    public ReportDistroInfo(@Nullable final String id,
                            @Nullable final String version,
                            @Nullable final OsType os,
                            @Nullable final Architecture arch) {
        this.id = id;
        this.version = version;
        this.os = os;
        this.arch = arch;
    }

    /**
     * 배포 구성 요소 식별자를 반환합니다.
     *
     * @return 배포 구성 요소 식별자 또는 {@code null}
     */
    @Nullable
    public String getId() {
        return id;
    }

    /**
     * 배포 구성 요소 식별자를 지정합니다.
     *
     * @param id 배포 구성 요소 식별자
     */
    public void setId(@Nullable final String id) {
        this.id = id;
    }

    /**
     * 배포 구성 요소의 버전을 반환합니다.
     *
     * @return 배포 구성 요소의 버전 또는 {@code null}
     */
    @Nullable
    public String getVersion() {
        return version;
    }

    /**
     * 배포 구성 요소의 버전을 지정합니다.
     *
     * @param version 배포 구성 요소의 버전
     */
    public void setVersion(@Nullable final String version) {
        this.version = version;
    }

    /**
     * 배포의 운영 체제 유형을 가져옵니다.
     *
     * @return 운영 체제 유형 또는 {@code null}.
     */
    @Nullable
    public OsType getOs() {
        return os;
    }

    /**
     * 배포의 운영 체제 유형을 지정합니다.
     *
     * @param os 운영 체제 유형.
     */
    public void setOs(@Nullable final OsType os) {
        this.os = os;
    }

    /**
     * 배포의 CPU 아키텍처를 반환합니다.
     *
     * @return CPU 아키텍처 또는 {@code null}.
     */
    @Nullable
    public Architecture getArch() {
        return arch;
    }

    /**
     * 배포의 CPU 아키텍처를 지정합니다.
     *
     * @param arch CPU 아키텍처.
     */
    public void setArch(@Nullable final Architecture arch) {
        this.arch = arch;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, version, os, arch);
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that == null) return false;
        if (!(that instanceof ReportDistroInfo)) return false;
        ReportDistroInfo thatDistro = (ReportDistroInfo) that;
        return
                Objects.equals(this.id, thatDistro.id)
                        && Objects.equals(this.version, thatDistro.version)
                        && Objects.equals(this.os, thatDistro.os)
                        && Objects.equals(this.arch, thatDistro.arch);
    }

    @Override
    public String toString() {
        return "ReportDistroInfo {"
                + "\n id=" + id
                + ",\n version=" + version
                + ",\n os=" + os
                + ",\n arch=" + arch
                + "\n}";
    }
}
