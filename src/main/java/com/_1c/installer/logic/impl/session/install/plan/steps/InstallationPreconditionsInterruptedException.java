package com._1c.installer.logic.impl.session.install.plan.steps;

/**
 * Исключение, возникающее, если проверка условий установки была прервана до ее завершения.
 */
final class InstallationPreconditionsInterruptedException extends RuntimeException {
	/**
	 * Carries only a message. There is no cause or failure object.
	 */
	InstallationPreconditionsInterruptedException(String message) {
		super(message);
	}
}
