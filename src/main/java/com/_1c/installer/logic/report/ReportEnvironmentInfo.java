package com._1c.installer.logic.report;

import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.OsType;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * 실행 환경에 대한 정보를 포함합니다.
 */
public final class ReportEnvironmentInfo {
    private OsType os;
    private Architecture arch;
    private Map<String, String> env;

    private ReportJavaInfo java;
    private ReportInstallerInfo installer;
    private ReportDistroInfo distro;

    /**
     * 기본 생성자.
     */
    public ReportEnvironmentInfo() {
    }

    /**
     * 운영 체제 유형을 반환합니다.
     *
     * @return 운영 체제 유형 또는 {@code null}
     */
    @Nullable
    public OsType getOs() {
        return os;
    }

    /**
     * 운영 체제 유형을 지정합니다.
     *
     * @param os 운영 체제 유형 또는 {@code null}
     */
    public void setOs(@Nullable final OsType os) {
        this.os = os;
    }

    /**
     * CPU 아키텍처를 가져옵니다.
     *
     * @return CPU 아키텍처 또는 {@code null}
     */
    @Nullable
    public Architecture getArch() {
        return arch;
    }

    /**
     * CPU 아키텍처를 지정합니다.
     *
     * @param arch CPU 아키텍처 또는 {@code null}
     */
    public void setArch(@Nullable final Architecture arch) {
        this.arch = arch;
    }

    /**
     * 환경 변수를 가져옵니다.
     *
     * @return 환경 변수 또는 {@code null}
     */
    @Nullable
    public Map<String, String> getEnv() {
        return env;
    }

    /**
     * 환경 변수를 지정합니다.
     *
     * @param env 환경 변수 또는 {@code null}
     */
    public void setEnv(@Nullable final Map<String, String> env) {
        this.env = env;
    }

    /**
     * Java 정보를 가져옵니다.
     *
     * @return Java 정보 또는 {@code null}
     */
    @Nullable
    public ReportJavaInfo getJava() {
        return java;
    }

    /**
     * Java 정보를 지정합니다.
     */
    public void setJava(@Nullable final ReportJavaInfo java) {
        this.java = java;
    }

    /**
     * 설치 관리자 정보를 가져옵니다.
     *
     * @return 설치 관리자 정보 또는 {@code null}
     */
    @Nullable
    public ReportInstallerInfo getInstaller() {
        return installer;
    }

    /**
     * 설치 관리자 정보를 지정합니다.
     */
    public void setInstaller(@Nullable final ReportInstallerInfo installer) {
        this.installer = installer;
    }

    /**
     * 배포 정보를 가져옵니다.
     *
     * @return 배포 정보 또는 {@code null}
     */
    @Nullable
    public ReportDistroInfo getDistro() {
        return distro;
    }

    /**
     * 배포 정보를 지정합니다.
     *
     * @param distro 배포 정보 또는 {@code null}
     */
    public void setDistro(@Nullable final ReportDistroInfo distro) {
        this.distro = distro;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ReportEnvironmentInfo that = (ReportEnvironmentInfo) o;
        return os == that.os
                && arch == that.arch
                && Objects.equals(env, that.env)
                && Objects.equals(java, that.java)
                && Objects.equals(installer, that.installer)
                && Objects.equals(distro, that.distro);
    }

    @Override
    public int hashCode() {
        return Objects.hash(os, arch, env, java, installer, distro);
    }

    @Override
    public String toString() {
        return "ReportEnvironmentInfo{"
                + "os=" + os
                + ", arch=" + arch
                + ", env=" + env
                + ", java=" + java
                + ", installer=" + installer
                + ", distro=" + distro
                + '}';
    }

}
