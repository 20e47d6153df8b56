package com._1c.installer.logic.report;

import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.OsType;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Contains information about the runtime environment.
 */
public final class ReportEnvironmentInfo {
    /**
     * Every field starts null and stays null until its setter runs; getters return null rather
     * than defaults.
     */
    private OsType os;
    private Architecture arch;
    /**
     * The map is stored by reference, not copied, so later changes made by the caller show through
     * here and in equals and hashCode.
     */
    private Map<String, String> env;

    /**
     * Nested info objects; equality and hashing delegate to their own equals and hashCode, and
     * null equals null.
     */
    private ReportJavaInfo java;
    private ReportInstallerInfo installer;
    private ReportDistroInfo distro;

    /**
     * Default constructor.
     */
    public ReportEnvironmentInfo() {
    }

    /**
     * Returns the operating system type.
     *
     * @return operating system type or {@code null}
     */
    @Nullable
    public OsType getOs() {
        return os;
    }

    /**
     * Sets the operating system type.
     *
     * @param os operating system type or {@code null}
     */
    public void setOs(@Nullable final OsType os) {
        this.os = os;
    }

    /**
     * Gets the CPU architecture.
     *
     * @return CPU architecture or {@code null}
     */
    @Nullable
    public Architecture getArch() {
        return arch;
    }

    /**
     * Sets the CPU architecture.
     *
     * @param arch CPU architecture or {@code null}
     */
    public void setArch(@Nullable final Architecture arch) {
        this.arch = arch;
    }

    /**
     * Gets the environment variables.
     *
     * @return environment variables or {@code null}
     */
    @Nullable
    public Map<String, String> getEnv() {
        return env;
    }

    /**
     * Sets the environment variables.
     *
     * @param env environment variables or {@code null}
     */
    public void setEnv(@Nullable final Map<String, String> env) {
        this.env = env;
    }

    /**
     * Gets the Java information.
     *
     * @return Java information or {@code null}
     */
    @Nullable
    public ReportJavaInfo getJava() {
        return java;
    }

    /**
     * Sets the Java information.
     */
    public void setJava(@Nullable final ReportJavaInfo java) {
        this.java = java;
    }

    /**
     * Gets the installer information.
     *
     * @return installer information or {@code null}
     */
    @Nullable
    public ReportInstallerInfo getInstaller() {
        return installer;
    }

    /**
     * Sets the installer information.
     */
    public void setInstaller(@Nullable final ReportInstallerInfo installer) {
        this.installer = installer;
    }

    /**
     * Gets the distro information.
     *
     * @return distro information or {@code null}
     */
    @Nullable
    public ReportDistroInfo getDistro() {
        return distro;
    }

    /**
     * Sets the distro information.
     *
     * @param distro distro information or {@code null}
     */
    public void setDistro(@Nullable final ReportDistroInfo distro) {
        this.distro = distro;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ReportEnvironmentInfo that = (ReportEnvironmentInfo) o;
        // Enum constants are single instances, so == compares them correctly, including when both
        // are null.
        return os == that.os
                && arch == that.arch
                && Objects.equals(env, that.env)
                && Objects.equals(java, that.java)
                && Objects.equals(installer, that.installer)
                && Objects.equals(distro, that.distro);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares.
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
