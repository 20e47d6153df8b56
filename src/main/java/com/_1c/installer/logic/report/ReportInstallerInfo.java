package com._1c.installer.logic.report;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Contains information about the installer (version).
 */
public final class ReportInstallerInfo {
    /**
     * Null when the version is unknown; equals, hashCode and toString all accept a null here.
     */
    private String version;


    /**
     * Default constructor.
     */
    public ReportInstallerInfo() {
    }

    /**
     * Constructor.
     *
     * @param version installer version or {@code null}
     */
    public ReportInstallerInfo(@Nullable final String version) {
        this.version = version;
    }

    /**
     * Returns the installer version.
     *
     * @return installer version or {@code null}
     */
    @Nullable
    public String getVersion() {
        return version;
    }

    /**
     * Sets the installer version.
     *
     * @param version installer version or {@code null}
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
        // Two instances whose versions are both null are equal.
        return Objects.equals(version, thatInfo.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version);
    }

    @Override
    public String toString() {
        // A null version prints as version='null'. For example, version 1.0.0 gives
        // ReportInstallerInfo {version='1.0.0'}.
        return "ReportInstallerInfo {"
                + "version='" + version + '\''
                + '}';
    }
}
