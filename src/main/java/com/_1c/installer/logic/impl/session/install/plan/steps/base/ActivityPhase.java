package com._1c.installer.logic.impl.session.install.plan.steps.base;

/**
 * Фаза активности на шаге установки основной конфигурации.
 * 
 */
public enum ActivityPhase
{
	/**
	 * Шаг не активирован. Над шагом ещё не произведено никакого действия.
	 */
	NOT_ACTIVATED,
	/**
	 * Шаг находится в процессе выполнения.
	 */
	IN_PROGRESS,
	/**
	 * Шаг успешно завершён.
	 */
	COMPLETED,
	/**
	 * Шаг завершён с ошибкой.
	 */
	FAILED,
	/**
	 * Шаг был прерван по запросу.
	 */
	INTERRUPTED
}
