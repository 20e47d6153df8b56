/*
 * Precondition failure tied to one product, exposing that product's non-null key besides errors.
 */
package com._1c.installer.logic.session.install;

import com._1c.packaging.model.shared.ProductKey;

import javax.annotation.Nonnull;

public interface IUserActionsValidationFailure extends IPreconditionFailure {
    @Nonnull
    ProductKey getProductKey();
}
