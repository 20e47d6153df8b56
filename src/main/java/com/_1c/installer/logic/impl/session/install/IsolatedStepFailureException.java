package com._1c.installer.logic.impl.session.install;

/**
 * Thrown if given step of action plan can not be completed.
 */
public class IsolatedStepFailureException extends RuntimeException {
	/**
	 * Unchecked, so it can pass out of lambdas and Runnable bodies without declaration.
	 */
	public IsolatedStepFailureException(final String message) {
		super(message);
	}

	/**
	 * The message becomes cause.toString(), or null when cause is null.
	 */
	public IsolatedStepFailureException(final Exception cause) {
		super(cause);
	}
}
