package com._1c.installer.logic.report;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * 보고서에 기록된 인벤토리 버전 목록.
 */
public class ReportInventoryVersionsInfo {
    /**
     * 인벤토리 버전 목록
     */
    private List<Integer> inventoryVersions = Collections.emptyList();

    /**
     * 기본 생성자.
     */
    public ReportInventoryVersionsInfo() {
    }

    /**
     * 생성자.
     *
     * @param inventoryVersions 인벤토리 버전 목록.
     */
    public ReportInventoryVersionsInfo(final List<Integer> inventoryVersions) {
        this.inventoryVersions = inventoryVersions;
    }


    /**
     * 인벤토리 버전 목록을 반환합니다.
     *
     * @return 인벤토리 버전 목록, {@code null}이 아님. 목록이 설정되지 않은 경우 빈 목록.
     */
    @Nonnull
    public List<Integer> getInventoryVersions() {
        return inventoryVersions != null ? inventoryVersions : Collections.emptyList();
    }

    /**
     * 인벤토리 버전 목록을 지정합니다.
     *
     * @param inventoryVersions 인벤토리 버전 목록.
     */
    public void setInventoryVersions(final List<Integer> inventoryVersions) {
        this.inventoryVersions = inventoryVersions;
    }

    @Override
    public int hashCode() {
        return Objects.hash(inventoryVersions);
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
        final ReportInventoryVersionsInfo thatInfo = (ReportInventoryVersionsInfo) that;
        return Objects.equals(inventoryVersions, thatInfo.inventoryVersions);
    }

    @Override
    public String toString() {
        return "ReportInventoryVersionsInfo {"
                + "inventoryVersions=" + inventoryVersions
                + "}";
    }
}
