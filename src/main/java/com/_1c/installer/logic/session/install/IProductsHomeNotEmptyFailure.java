/*
 * Precondition failure that also reports, as a non-null set, the paths already present.
 */
package com._1c.installer.logic.session.install;

import java.nio.file.Path;
import java.util.Set;

import javax.annotation.Nonnull;

public interface IProductsHomeNotEmptyFailure extends IPreconditionFailure {
    @Nonnull
    Set<Path> getExistingPaths();
}
