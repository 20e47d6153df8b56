package com._1c.installer.logic.installer;

import com._1c.chassis.gears.versions.SemanticVersion;

import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class InstalledInstallerInfo {
    /**
     * 구성 요소 경로
     */
    private final Path installerComponentPath;

    /**
     * 설치된 설치 관리자 버전
     */
    private final SemanticVersion installedInstallerVersion;

    /**
     * 생성자.
     *
     * @param installerComponentPath    구성 요소 경로
     * @param installedInstallerVersion 설치된 설치 관리자 버전
     */
    public InstalledInstallerInfo(final Path installerComponentPath,
                                  final SemanticVersion installedInstallerVersion) {
        this.installerComponentPath = installerComponentPath;
        this.installedInstallerVersion = installedInstallerVersion;
    }

    /**
     * 구성 요소 경로를 반환합니다.
     *
     * @return 구성 요소 경로, 비어 있지 않음
     */
    @Nonnull
    public Path getInstallerComponentPath() {
        return installerComponentPath;
    }

    /**
     * 설치된 설치 관리자 버전을 반환합니다.
     *
     * @return 설치된 설치 관리자 버전, 비어 있지 않음
     */
    @Nonnull
    public SemanticVersion getInstalledInstallerVersion() {
        return installedInstallerVersion;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final InstalledInstallerInfo that = (InstalledInstallerInfo) o;
        return Objects.equals(installerComponentPath, that.installerComponentPath) && Objects
                .equals(installedInstallerVersion, that.installedInstallerVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(installerComponentPath, installedInstallerVersion);
    }

    @Override
    public String toString() {
        return "InstalledInstallerInfo{" + ""
                + "installerComponentPath=" + installerComponentPath + ""
                + ", installedInstallerVersion=" + installedInstallerVersion + ""
                + '}';
    }
}
