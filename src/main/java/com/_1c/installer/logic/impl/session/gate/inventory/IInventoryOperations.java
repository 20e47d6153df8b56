package com._1c.installer.logic.impl.session.gate.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInventory;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Contains helper methods for inventory operations.
 * <p>
 * Some of the methods require a specific version of an inventory to operate while other ones provide short-cuts for
 * default inventory version.
 */
public interface IInventoryOperations
{
	/**
	 * Checks whether a component exists or not in a specified inventory current version.
	 *
	 * @param inventory inventory to check
	 * @param componentKey component key
	 * @return {@code true} if a component exists, {@code false} otherwise.
	 */
	boolean componentExistsInCurrent(IInventory inventory, ComponentKey componentKey);

	/**
	 * Returns the editing inventory version's products home path.
	 * <p>
	 * Editing inventory version must be created first.
	 *
	 * @param inventory target inventory
	 * @return editing version's products home path
	 * @throws IllegalStateException if editing inventory version was not created
	 */
	@Nonnull
	Path getEditingProductsHome(IInventory inventory);

	/**
	 * Returns product's home current version's path.
	 *
	 * @param inventory target inventory
	 * @return current version's products home path
	 * @throws IllegalStateException if a current inventory version not exists
	 */
	@Nonnull
	Path getCurrentProductsHome(IInventory inventory);

	/**
	 * Searches for a component that has given {@code componentKey} in the specified inventory version.
	 *
	 * @param version inventory version to search
	 * @param componentKey component key
	 * @return found component or {@link Optional#empty()}.
	 */
	@Nonnull
	Optional<IComponent> findComponent(IInventoryVersion version, ComponentKey componentKey);

	/**
	 * Searches for a product that has given {@code productKey} in the specified inventory version.
	 *
	 * @param version inventory version to search
	 * @param productKey product key
	 * @return found product or {@link Optional#empty()}.
	 */
	@Nonnull
	Optional<IProduct> findProduct(IInventoryVersion version, ProductKey productKey);

	/**
	 * Checks whether the ring module for the specified component was already present in the inventory or not.
	 * <p>
	 * Compares name of the ring module, its component architecture and truncated component version.
	 *
	 * @param version inventory version to search
	 * @param moduleName ring module name
	 * @param arch component architecture
	 * @param targetVersion target component's version
	 * @return {@code true} if a module exists, {@code false} otherwise
	 */
	boolean isRingModuleExist(IInventoryVersion version, String moduleName, Architecture arch,
			SemanticVersion targetVersion);

	/**
	 * Checks whether the shortcut was already present in the inventory or not.
	 *
	 * @param version inventory version to search
	 * @param knownFolderName  known folder name
	 * @param path resolved shortcut path
	 * @return {@code true} if a shortcut exists, {@code false} otherwise
	 */
	boolean isShortcutExist(IInventoryVersion version, String knownFolderName,
			String path);

	/**
	 * Checks whether the URI scheme was already present in the inventory or not.
	 *
	 * @param version inventory version to search
	 * @param protocol scheme protocol
	 * @return {@code true} if a scheme exists, {@code false} otherwise
	 */
	boolean isUriSchemeExist(IInventoryVersion version, String protocol);

	/**
	 * Checks whether the macOS application was already present in the inventory or not.
	 *
	 * @param version inventory version to search
	 * @param path application path
	 * @return {@code true} if the application exists, {@code false} otherwise
	 */
	boolean isMacosApplicationExist(IInventoryVersion version, String path);
}
