/*
 * Immutable value pairing the installed installer component's path with its semantic version, as
 * returned inside the optional result of the installed-installer service. Equality, hashing and
 * the string form all use both fields together, so two instances match only when path and version
 * both match.
 */
package com._1c.installer.logic.installer;

import com._1c.chassis.gears.versions.SemanticVersion;

import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class InstalledInstallerInfo {
    /**
     * Component path
     */
    private final Path installerComponentPath;

    /**
     * Installed installer version
     */
    private final SemanticVersion installedInstallerVersion;

    /**
     * Constructor.
     *
     * @param installerComponentPath    component path
     * @param installedInstallerVersion installed installer version
     */
    public InstalledInstallerInfo(final Path installerComponentPath,
                                  final SemanticVersion installedInstallerVersion) {
        // Neither argument is checked here, so the getters' non-null promise depends on callers
        // honouring the package-wide non-null parameter default.
        this.installerComponentPath = installerComponentPath;
        this.installedInstallerVersion = installedInstallerVersion;
    }

    /**
     * Returns the component path.
     *
     * @return component path, not empty
     */
    @Nonnull
    public Path getInstallerComponentPath() {
        return installerComponentPath;
    }

    /**
     * Returns the installed installer version.
     *
     * @return installed installer version, not empty
     */
    @Nonnull
    public SemanticVersion getInstalledInstallerVersion() {
        return installedInstallerVersion;
    }

    /**
     * Requires the exact same runtime class, so an object of any other type is never equal even if
     * it holds the same values.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final InstalledInstallerInfo that = (InstalledInstallerInfo) o;
        // Objects.equals tolerates null fields, comparing the path first and then the version.
        return Objects.equals(installerComponentPath, that.installerComponentPath) && Objects
                .equals(installedInstallerVersion, that.installedInstallerVersion);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal instances always share a hash code.
        return Objects.hash(installerComponentPath, installedInstallerVersion);
    }

    @Override
    public String toString() {
        return "InstalledInstallerInfo{"
                + "installerComponentPath=" + installerComponentPath
                + ", installedInstallerVersion=" + installedInstallerVersion
                + '}';
    }
}
