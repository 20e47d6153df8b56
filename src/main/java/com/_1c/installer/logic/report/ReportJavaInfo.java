package com._1c.installer.logic.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains information about the Java runtime environment (version, JVM arguments).
 */
public final class ReportJavaInfo {
    /**
     * The no-arg constructor leaves jvmArgs null; the getter hides that as an empty list.
     */
    private String version;
    private List<String> jvmArgs;


    /**
     * Default constructor.
     */
    public ReportJavaInfo() {
    }

    /**
     * Constructor.
     *
     * @param version Java version or {@code null}
     * @param jvmArgs list of JVM arguments or {@code null}
     */
    public ReportJavaInfo(@Nullable final String version, @Nullable final List<String> jvmArgs) {
        this.version = version;
        // Read-only copy of the caller's list, so later changes to the argument don't show
        // through; null becomes an empty list.
        this.jvmArgs = jvmArgs != null ? Collections.unmodifiableList(new ArrayList<>(jvmArgs)) : Collections.emptyList();
    }

    /**
     * Returns the Java version.
     *
     * @return Java version or {@code null}
     */
    @Nullable
    public String getVersion() {
        return version;
    }

    /**
     * Sets the Java version.
     *
     * @param version Java version or {@code null}
     */
    public void setVersion(@Nullable final String version) {
        this.version = version;
    }

    /**
     * Returns the list of JVM arguments.
     *
     * @return list of JVM arguments, not {@code null}
     */
    @Nonnull
    public List<String> getJvmArgs() {
        // A list set through the constructor or setter is read-only; modifying it throws
        // UnsupportedOperationException.
        return jvmArgs != null ? jvmArgs : Collections.emptyList();
    }

    /**
     * Sets the list of JVM arguments.
     *
     * @param jvmArgs list of JVM arguments or {@code null}
     */
    public void setJvmArgs(@Nullable final List<String> jvmArgs) {
        // Same copy rule as the constructor, so once set the stored list is never null and always
        // read-only.
        this.jvmArgs = jvmArgs != null ? Collections.unmodifiableList(new ArrayList<>(jvmArgs)) : Collections.emptyList();
    }

    @Override
    public boolean equals(final Object that) {
        if (this == that) {
            return true;
        }
        if (that == null || getClass() != that.getClass()) {
            return false;
        }
        final ReportJavaInfo thatInfo = (ReportJavaInfo) that;
        return Objects.equals(version, thatInfo.version)
                && Objects.equals(jvmArgs, thatInfo.jvmArgs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, jvmArgs);
    }

    @Override
    public String toString() {
        return "ReportJavaInfo {"
                + "version='" + version + '\''
                + ", jvmArgs=" + jvmArgs
                + '}';
    }
}
