package com._1c.installer.logic.report;

import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.OsType;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Information about the distro from which the installation was started.
 */
public final class ReportDistroInfo {
    /**
     * Every field is optional and may be null; the no-arg constructor leaves all four null for the
     * setters to fill in.
     */
    private String id;
    private String version;
    private OsType os;
    private Architecture arch;

    /**
     * Default constructor.
     */
    public ReportDistroInfo() {
    }

    /**
     * Constructor.
     *
     * @param id      distro component identifier or {@code null}
     * @param version distro component version or {@code null}
     * @param os      distro operating system or {@code null}
     * @param arch    distro CPU architecture or {@code null}
     */
    public ReportDistroInfo(@Nullable final String id,
                            @Nullable final String version,
                            @Nullable final OsType os,
                            @Nullable final Architecture arch) {
        // Values are stored as given, with no validation; any combination of nulls is accepted.
        this.id = id;
        this.version = version;
        this.os = os;
        this.arch = arch;
    }

    /**
     * Returns the distro component identifier.
     *
     * @return distro component identifier or {@code null}
     */
    @Nullable
    public String getId() {
        return id;
    }

    /**
     * Sets the distro component identifier.
     *
     * @param id distro component identifier
     */
    public void setId(@Nullable final String id) {
        this.id = id;
    }

    /**
     * Returns the version of the distro component.
     *
     * @return version of the distro component or {@code null}
     */
    @Nullable
    public String getVersion() {
        return version;
    }

    /**
     * Sets the version of the distro component.
     *
     * @param version version of the distro component
     */
    public void setVersion(@Nullable final String version) {
        this.version = version;
    }

    /**
     * Gets the operating system type of the distro.
     *
     * @return operating system type or {@code null}.
     */
    @Nullable
    public OsType getOs() {
        return os;
    }

    /**
     * Sets the operating system type of the distro.
     *
     * @param os operating system type.
     */
    public void setOs(@Nullable final OsType os) {
        this.os = os;
    }

    /**
     * Returns the CPU architecture of the distro.
     *
     * @return CPU architecture or {@code null}.
     */
    @Nullable
    public Architecture getArch() {
        return arch;
    }

    /**
     * Sets the CPU architecture of the distro.
     *
     * @param arch CPU architecture.
     */
    public void setArch(@Nullable final Architecture arch) {
        this.arch = arch;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares; Objects.hash tolerates nulls.
        return Objects.hash(id, version, os, arch);
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that == null) return false;
        // Uses instanceof rather than getClass; since the class is final, both give the same
        // result.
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
