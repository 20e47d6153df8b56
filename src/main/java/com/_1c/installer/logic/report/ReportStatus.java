package com._1c.installer.logic.report;

/**
 * 보고서 상태.
 */
public enum ReportStatus {
    /**
     * 보고서가 열려 있습니다.
     */
    OPENED,
    /**
     * 보고서가 닫혔습니다.
     */
    CLOSED,
    /**
     * 작업 실패로 보고서가 종료되었습니다.
     */
    OPERATION_FAILURE,
    /**
     * 프로그램 오류로 보고서가 종료되었습니다.
     */
    PROGRAM_FAILURE,
}
