// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

/**
 * Type of an inventory.
 */
public enum InventoryType
{
	/** The one machine-wide inventory. */
	CENTRAL
}
