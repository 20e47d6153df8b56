/*
 * Validates a distribution source directory by delegating to the injected distro data service.
 */
package com._1c.installer.logic.impl.distro;

import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.distro.IDistroPathValidator;

import java.nio.file.Path;

import javax.inject.Inject;

/**
 * see: {@link IDistroPathValidator}
 */
public class DistroPathValidator implements IDistroPathValidator {

    /**
     * Field injection; the field is null unless Guice created the instance.
     */
    @Inject
    private IDistroDataService distroDataService;

    @Override
    public void validateSourceDirectory(Path sourceDir) {
        // Exceptions from the service propagate unchanged.
        distroDataService.validateSourceDirectory(sourceDir);
    }
}
