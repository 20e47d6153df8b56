package com._1c.installer.logic.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Java 실행 환경에 대한 정보(버전, JVM 인자)를 포함합니다.
 */
public final class ReportJavaInfo {
    private String version;
    private List<String> jvmArgs;


    /**
     * 기본 생성자.
     */
    public ReportJavaInfo() {
    }

    /**
     * 생성자.
     *
     * @param version Java 버전 또는 {@code null}
     * @param jvmArgs JVM 인자 목록 또는 {@code null}
     */
    public ReportJavaInfo(@Nullable final String version, @Nullable final List<String> jvmArgs) {
        this.version = version;
        this.jvmArgs = jvmArgs != null ? Collections.unmodifiableList(new ArrayList<>(jvmArgs)) : Collections.emptyList();
    }

    /**
     * Java 버전을 반환합니다.
     *
     * @return Java 버전 또는 {@code null}
     */
    @Nullable
    public String getVersion() {
        return version;
    }

    /**
     * Java 버전을 지정합니다.
     *
     * @param version Java 버전 또는 {@code null}
     */
    public void setVersion(@Nullable final String version) {
        this.version = version;
    }

    /**
     * JVM 인자 목록을 반환합니다.
     *
     * @return JVM 인자 목록, {@code null}이 아님
     */
    @Nonnull
    public List<String> getJvmArgs() {
        return jvmArgs != null ? jvmArgs : Collections.emptyList();
    }

    /**
     * JVM 인자 목록을 지정합니다.
     *
     * @param jvmArgs JVM 인자 목록 또는 {@code null}
     */
    public void setJvmArgs(@Nullable final List<String> jvmArgs) {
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
