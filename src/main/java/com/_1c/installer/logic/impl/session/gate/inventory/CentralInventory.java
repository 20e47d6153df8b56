/*
 * Opens the central inventory in initialize() and, when the process runs as administrator, locks
 * it until release(). A lock not obtained in time is reported as a concurrent installer process,
 * and other failures except interruption become InventoryReadException.
 */
package com._1c.installer.logic.impl.session.gate.inventory;

import com._1c.chassis.gears.lifecycle.ILifeCycle;
import com._1c.installer.logic.session.ConcurrentInstallerProcessException;
import com._1c.installer.os.security.IOsSecurityService;
import com._1c.packaging.inventory.IInventory;
import com._1c.packaging.inventory.InventoryFactory;
import com._1c.packaging.inventory.InventoryLockedException;

import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.NotThreadSafe;
import javax.inject.Inject;

@NotThreadSafe
public class CentralInventory extends AbstractDelegatingInventory implements ILifeCycle<InterruptedException>
{
	@Inject
	private InventoryFactory factory;

	@Inject
	private IOsSecurityService securityService;

	@Override
	public void initialize() throws InterruptedException
	{
		try
		{
			final IInventory central;
			if (securityService.isStartedByAdmin())
			{
				central = factory.createCentralInventory();

				try
				{
					// Gives up after 100 milliseconds instead of waiting for another process to
					// release the lock.
					central.lock(100, TimeUnit.MILLISECONDS);
				}
				catch (InventoryLockedException e)
				{
					throw new ConcurrentInstallerProcessException(IMessagesList.Messages.concurrentInstallerProcess(), e);
				}
			}
			else
			{
				central = factory.createCentralInventory();
			}

			if (central != null)
			{
				delegate = central;
			}
		}
		catch (ConcurrentInstallerProcessException | InterruptedException e)
		{
			// Rethrown unchanged so the catch-all below does not wrap them in
			// InventoryReadException.
			throw e;
		}
		catch (final Exception e)
		{
			throw new InventoryReadException(IMessagesList.Messages.failedToOpenInventory(), e);
		}
	}

	@Override
	public void release()
	{
		// On the admin path delegate is set only after the lock succeeded, so a null delegate here
		// means nothing is left to unlock.
		if (securityService.isStartedByAdmin() && delegate != null)
		{
			delegate.unlock();
		}
	}
}
