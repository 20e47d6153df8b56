package com._1c.installer.logic.impl.session.host;

import com._1c.installer.logic.InstallerInitializationException;

/**
 * Target host service initialization exception.
 */
public class TargetHostInitializationException extends InstallerInitializationException {

	/**
	 * Constructor.
	 *
	 * @param message displays error message
	 * @param cause displays the cause of error
	 */
	public TargetHostInitializationException(String message, Throwable cause) {
		// Passes message and cause through unchanged; readProducts throws this when the inventory
		// cannot be read.
		super(message, cause);
	}
}
