package com._1c.installer.logic.installer;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Provides the component and version information of the installed installer.
 */
public interface IInstalledInstallerService {
    /**
     * Provides the installer component information.
     * Returns no value if the installed installer information cannot be obtained.
     *
     * @return installer information object or none.
     */
    @Nonnull
    Optional<InstalledInstallerInfo> getInstallerInfo();
}
