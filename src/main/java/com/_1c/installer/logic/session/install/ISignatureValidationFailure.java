/*
 * Marker subtype of IPreconditionFailure with no extra members; only its type distinguishes it.
 */
package com._1c.installer.logic.session.install;

public interface ISignatureValidationFailure extends IPreconditionFailure {
}
