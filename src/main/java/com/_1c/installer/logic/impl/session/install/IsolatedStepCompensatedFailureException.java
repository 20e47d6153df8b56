/*
 * Unchecked exception that only wraps a cause, adding no message of its own.
 */
package com._1c.installer.logic.impl.session.install;

public class IsolatedStepCompensatedFailureException extends RuntimeException {
	public IsolatedStepCompensatedFailureException(Exception cause) {
		super(cause);
	}
}
