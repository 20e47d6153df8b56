package com._1c.installer.logic.report;

import javax.annotation.concurrent.ThreadSafe;

/**
 * 설치 정보를 보고서에 기록하는 데 사용됩니다.
 */
@ThreadSafe
public interface IReportRecordingService {
    /**
     * 설치 초기 상태를 보고서에 기록합니다.
     *
     * @return 작업이 성공적으로 완료되면 {@code true}, 그렇지 않으면 {@code false}
     */
    boolean recordInitialState();

    /**
     * 최종 상태를 보고서에 기록합니다.
     *
     * @param finalStatus 보고서와 연결될 상태.
     * @return 기록이 성공적이면 {@code true}, 실패하면 {@code false}
     */
    boolean recordFinalState(final ReportStatus finalStatus);

    /**
     * 사용자 환경 정보를 보고서에 기록합니다.
     *
     * @return 기록이 성공적이면 {@code true}, 실패하면 {@code false}
     */
    boolean recordEnvironmentInfo();

    /**
     * 배포에 대한 정보를 보고서에 기록합니다.
     *
     * @return 기록이 성공적이면 {@code true}, 실패하면 {@code false}
     */
    boolean recordDistroInfo();

    /**
     * 초기 인벤토리 버전을 보고서에 기록하고 이후 버전 변경을 추적합니다.
     *
     * @return 기록이 성공적이면 {@code true}, 실패하면 {@code false}
     */
    boolean recordInitialInventoryVersionAndTrackFollowing();

    /**
     * 지정된 인벤토리 버전을 보고서에 기록합니다.
     *
     * @param inventoryVersion 기록할 인벤토리 버전
     * @return 기록이 성공적이면 {@code true}, 실패하면 {@code false}
     */
    boolean recordInventoryVersion(final int inventoryVersion);

    /**
     * 실행 중인 쓰레드의 스택 추적을 보고서에 기록합니다.
     *
     * @return 기록이 성공적이면 {@code true}, 실패하면 {@code false}
     */
    boolean recordThreadStacks();

    /**
     * 메모리 덤프를 보고서에 기록합니다.
     *
     * @return 기록이 성공적이면 {@code true}, 실패하면 {@code false}
     */
    boolean recordMemoryDump();

}
