package com._1c.installer.logic.distro;

import java.nio.file.Path;

/**
 * Distribution source directory validator
 */
public interface IDistroPathValidator {

    /**
     * Checks the source directory for compliance with installer requirements.
     * In other words, checks that it contains the distribution.
     *
     * @param sourceDir directory to check
     */
    void validateSourceDirectory(Path sourceDir);

}
