package com._1c.installer.logic.installer;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * 설치된 설치 관리자의 구성 요소와 버전 정보를 제공합니다.
 */
public interface IInstalledInstallerService {
    /**
     * 설치 관리자 구성 요소 정보를 제공합니다.
     * 설치된 설치 관리자 정보를 가져올 수 없는 경우 반환 값이 없음입니다.
     *
     * @return 설치 관리자 정보 객체 또는 없음.
     */
    @Nonnull
    Optional<InstalledInstallerInfo> getInstallerInfo();
}
