package com._1c.installer.logic.impl.session.gate.inventory;

import com._1c.installer.logic.session.install.InstallationActionRequest;
import com._1c.packaging.inventory.IInventoryDefaults;
import com._1c.packaging.inventory.IInventoryVersion;

import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

public class InventoryState
{
	@Inject
	private CentralInventory centralInventory;

	@Inject
	private IInventoryDefaults inventoryDefaults;

	private volatile Path productsHome;

	private volatile boolean canChangeProductsHome;

	public void initialize() throws InterruptedException
	{
		// Synchronizes on the injected CentralInventory, so this read is serialized with any other
		// block that locks the same instance.
		synchronized (centralInventory)
		{
			try
			{
				final IInventoryVersion currentVersion = centralInventory.getCurrentVersion();
				readProductsHome(currentVersion);
			}
			catch (InterruptedException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new InventoryReadException(IMessagesList.Messages.failedToOpenInventory(), e);
			}
		}
	}

	/**
	 * Null until initialize() has run.
	 */
	@Nonnull
	public Path getProductsHome()
	{
		return productsHome;
	}

	public boolean canChangeProductsHome()
	{
		return canChangeProductsHome;
	}

	/**
	 * Determines which products home should be used for current installation process.
	 * <p>
	 * In case current inventory have some versions products home can't be changed
	 * and {@link IllegalStateException} is thrown if this method
	 * is called with request that contains different products home.
	 *
	 * @return most suitable products home in given situation
	 */
	@Nonnull
	public Path determineProductsHome(InstallationActionRequest request)
	{
		if (canChangeProductsHome)
		{
			return request.getProductsHome()
					.orElse(productsHome);
		}
		else
		{
			// Only this branch normalizes the request's path before comparing. For example,
			// "/opt/a/../b" becomes "/opt/b", and a relative path is made absolute first.
			final Path newProductsHome = request.getProductsHome()
					.map(p -> p.toAbsolutePath().normalize())
					.orElse(null);
			// An absent home falls back to the stored one. Only a request that names a different
			// home fails.
			if (newProductsHome != null && !newProductsHome.equals(productsHome))
			{
				throw new IllegalStateException(IMessagesList.Messages.cannotChangeProductsHome());
			}
			return productsHome;
		}
	}

	private void readProductsHome(@Nullable IInventoryVersion currentVersion) throws InterruptedException
	{
		// An existing current version fixes the products home. With no version yet, the default
		// central path is used and a request may override it.
		if (currentVersion != null)
		{
			this.productsHome = currentVersion.getMetadata().getProductsHome();
			this.canChangeProductsHome = false;
		}
		else
		{
			this.productsHome = inventoryDefaults.centralProductsHomePath();
			this.canChangeProductsHome = true;
		}
	}
}
