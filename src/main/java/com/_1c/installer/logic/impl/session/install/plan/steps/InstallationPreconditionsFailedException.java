package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.session.install.IPreconditionFailure;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Исключение, возникающее, если установка программы запрещена из-за несоблюдения требуемых условий.
 */
public final class InstallationPreconditionsFailedException extends RuntimeException {
	private final IPreconditionFailure failure;

	InstallationPreconditionsFailedException(IPreconditionFailure failure) {
		// Null is rejected here so that getFailure can keep its @Nonnull contract. The exception
		// carries no message or cause of its own.
		Preconditions.checkArgument(failure != null, "failure must not be null");
		this.failure = failure;
	}

	/**
	 * Получить информацию об ошибке в условиях установки
	 *
	 * @return Объект IPreconditionFailure
	 */
	@Nonnull
	public IPreconditionFailure getFailure() {
		return failure;
	}
}
