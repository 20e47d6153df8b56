// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Opens inventories.
 */
public class InventoryFactory
{
	private final IInventoryDefaults defaults;

	@Inject
	public InventoryFactory(IInventoryDefaults defaults)
	{
		this.defaults = Objects.requireNonNull(defaults, "defaults");
	}

	/**
	 * Opens a new handle on the central inventory. Takes no lock and writes nothing.
	 *
	 * @return the handle; empty if nothing is on disk yet
	 */
	@Nonnull
	public IInventory createCentralInventory()
	{
		return new DiskInventory(defaults.centralInventoryPath());
	}
}
