package com._1c.installer.logic.impl.session.install.plan.steps.base;

/**
 * Рутина для приостановки установки.
 */
public class InstallationSuspensionRoutine
{
	/**
	 * Polling period; a cleared flag is noticed within about 50 ms.
	 */
	private static final long SPIN_WAIT_PERIOD_MILLIS = 50L;

	/** Запрос на приостановку установки */
	private volatile boolean suspensionRequested;

	/**
	 * Приостановить установку при наличии запроса на приостановку (спиннинг + таймаут)
	 * 
	 * @throws InterruptedException
	 *             если поток ожидания запроса на приостановку был прерван во время стопа
	 */
	public void suspendIfRequested() throws InterruptedException
	{
		// Returns at once when no suspension is requested; otherwise blocks until another thread
		// clears the flag or this one is interrupted.
		while (suspensionRequested)
		{
			Thread.sleep(SPIN_WAIT_PERIOD_MILLIS);
		}
	}

	/**
	 * @return {@code true} в случае запроса на приостановку (через {@link #setSuspensionFlag()}), иначе {@code false}.
	 */
	public boolean isSuspensionRequested()
	{
		return suspensionRequested;
	}

	/**
	 * Установить запрос на приостановку
	 */
	public void setSuspensionFlag()
	{
		suspensionRequested = true;
	}

	/**
	 * Сбросить запрос на приостановку
	 */
	public void clearSuspensionFlag()
	{
		suspensionRequested = false;
	}
}
