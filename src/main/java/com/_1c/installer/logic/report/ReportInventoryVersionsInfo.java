package com._1c.installer.logic.report;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * List of inventory versions recorded in the report.
 */
public class ReportInventoryVersionsInfo {
    /**
     * List of inventory versions
     */
    private List<Integer> inventoryVersions = Collections.emptyList();

    /**
     * Default constructor.
     */
    public ReportInventoryVersionsInfo() {
    }

    /**
     * Constructor.
     *
     * @param inventoryVersions list of inventory versions.
     */
    public ReportInventoryVersionsInfo(final List<Integer> inventoryVersions) {
        // The list is stored by reference and may be null; the getter maps null to an empty list.
        this.inventoryVersions = inventoryVersions;
    }


    /**
     * Returns the list of inventory versions.
     *
     * @return list of inventory versions, not {@code null}. An empty list if the list is not set.
     */
    @Nonnull
    public List<Integer> getInventoryVersions() {
        // Null from either the constructor or the setter reads as an empty list, so callers need
        // no null check.
        return inventoryVersions != null ? inventoryVersions : Collections.emptyList();
    }

    /**
     * Sets the list of inventory versions.
     *
     * @param inventoryVersions list of inventory versions.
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
