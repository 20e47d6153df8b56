/*
 * Base failure contract exposing a non-null list of error messages; subtypes add detail.
 */
package com._1c.installer.logic.session.install;

import java.util.List;

import javax.annotation.Nonnull;

public interface IPreconditionFailure {
    @Nonnull
    List<String> getErrors();
}
