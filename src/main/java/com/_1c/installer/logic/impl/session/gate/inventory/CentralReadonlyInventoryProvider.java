/*
 * Builds a new read-only central inventory on each get() call and runs initialize() on it before
 * handing it out.
 */
package com._1c.installer.logic.impl.session.gate.inventory;

import com._1c.packaging.inventory.InventoryFactory;

import javax.inject.Inject;
import javax.inject.Provider;

public final class CentralReadonlyInventoryProvider implements Provider<CentralReadonlyInventory>
{
	@Inject
	private InventoryFactory factory;

	@Override
	public CentralReadonlyInventory get()
	{
		CentralReadonlyInventory readonlyInventory = new CentralReadonlyInventory(factory);
		readonlyInventory.initialize();
		return readonlyInventory;
	}

}
