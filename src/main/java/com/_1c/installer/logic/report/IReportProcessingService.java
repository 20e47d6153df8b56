package com._1c.installer.logic.report;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * 실패 보고서를 처리합니다.
 */
public interface IReportProcessingService {

    /**
     * 시스템에 실패 보고서의 존재 여부를 확인합니다.
     *
     * @return 보고서가 있는 경우 {@code true}
     */
    boolean hasFailedReports();

    /**
     * 시스템에 억제되지 않은 실패 보고서가 있는지 확인합니다.
     *
     * @return 억제되지 않은 실패 보고서가 있으면 {@code true}
     */
    boolean hasUnsuppressedFailedReports();

    /**
     * 실패 보고서 목록을 반환합니다.
     *
     * @return {@code ReportDescriptor} 목록, 결과 값은 절대 {@code null}이 아닙니다.
     */
    @Nonnull
    List<ReportDescriptor> listFailedReports();

    /**
     * 실패 보고서를 억제됨으로 표시합니다.
     *
     * @return {@code CompletableFuture}, 모든 보고서가 처리되면 완료됩니다.
     */
    @Nonnull
    CompletableFuture<Void> suppressFailedReports();

    /**
     * 실패 보고서를 내보냅니다.
     *
     * @param targetFolder     보고서를 내보낼 대상 폴더.
     * @param includeDumps     덤프를 포함할지 여부입니다.
     * @param progressListener 진행률 수신자
     * @param messageListener  메시지 수신자
     * @return {@code CompletableFuture}, 내보낸 보고서 목록이 포함됩니다. 결과 값은 절대 {@code null}이 아닙니다.
     */
    @Nonnull
    CompletableFuture<List<ReportDescriptor>> exportFailedLogs(final Path targetFolder, final boolean includeDumps,
                                                               final Consumer<Double> progressListener,
                                                               final Consumer<String> messageListener);

    /**
     * 실패한 모든 보고서를 제거합니다.
     *
     * @return {@code true}, 지워진 경우
     * {@code false}, 보고서를 제거할 수 없는 경우
     */
    boolean cleanFailedReports();

    /**
     * 모든 보고서를 제거합니다.
     *
     * @return {@code true}, 지워진 경우
     * {@code false}, 보고서를 제거할 수 없는 경우
     */
    boolean cleanAllReports();
}
