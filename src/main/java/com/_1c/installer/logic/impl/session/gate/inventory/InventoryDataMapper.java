package com._1c.installer.logic.impl.session.gate.inventory;

import com._1c.packaging.inventory.InclusionType;

import javax.annotation.Nonnull;

/**
 * Maps data from the API to the building block.
 */
public final class InventoryDataMapper
{
	private InventoryDataMapper()
	{
	}

	/**
	 * Converts API type to the building block type.
	 *
	 * @param inclusionType API type
	 * @return building block type
	 */
	@Nonnull
	public static InclusionType convertInclusionType(com._1c.installer.model.distro.component.InclusionType inclusionType)
	{
		// Switching on a null inclusionType throws NullPointerException. A model constant that has
		// no case here throws IllegalArgumentException.
		switch (inclusionType)
		{
			case GENERAL:
				return InclusionType.GENERAL;
			case SINGLETON:
				return InclusionType.SINGLETON;
			case MULTIVERSION:
				return InclusionType.MULTIVERSION;
			default:
				throw new IllegalArgumentException("Unsupported inclusion type " + inclusionType);
		}
	}
}
