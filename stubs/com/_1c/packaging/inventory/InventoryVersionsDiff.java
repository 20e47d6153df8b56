// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.ProductKey;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What changed from one inventory version to another.
 */
public final class InventoryVersionsDiff
{
	private final Set<DistroKey> registeredDistros;
	private final Set<DistroKey> unregisteredDistros;
	private final Optional<ComponentKey> installedInstaller;
	private final Optional<ComponentKey> uninstalledInstaller;
	private final Map<ProductKey, Set<ComponentKey>> installedProducts = new LinkedHashMap<>();
	private final Map<ProductKey, Set<ComponentKey>> uninstalledProducts = new LinkedHashMap<>();
	private final Map<ProductKey, Set<ComponentKey>> modifiedInstalled = new LinkedHashMap<>();
	private final Map<ProductKey, Set<ComponentKey>> modifiedUninstalled = new LinkedHashMap<>();

	private InventoryVersionsDiff(IInventoryMeta previous, IInventoryMeta current)
	{
		Set<DistroKey> previousDistros = distros(previous);
		Set<DistroKey> currentDistros = distros(current);
		registeredDistros = minus(currentDistros, previousDistros);
		unregisteredDistros = minus(previousDistros, currentDistros);

		Optional<ComponentKey> previousInstaller = previous.getInstallerComponent().map(IInstallerComponent::getKey);
		Optional<ComponentKey> currentInstaller = current.getInstallerComponent().map(IInstallerComponent::getKey);
		installedInstaller = currentInstaller.equals(previousInstaller) ? Optional.empty() : currentInstaller;
		uninstalledInstaller = currentInstaller.equals(previousInstaller) ? Optional.empty() : previousInstaller;

		Map<ProductKey, Set<ComponentKey>> previousProducts = products(previous);
		Map<ProductKey, Set<ComponentKey>> currentProducts = products(current);
		currentProducts.forEach((product, components) -> {
			Set<ComponentKey> before = previousProducts.get(product);
			if (before == null)
				installedProducts.put(product, components);
			else
				putIfNotEmpty(modifiedInstalled, product, minus(components, before));
		});
		previousProducts.forEach((product, components) -> {
			Set<ComponentKey> after = currentProducts.get(product);
			if (after == null)
				uninstalledProducts.put(product, components);
			else
				putIfNotEmpty(modifiedUninstalled, product, minus(components, after));
		});
	}

	/**
	 * @param previous the older version, {@code null} if there is none
	 * @param current the newer version
	 * @return the changes from the older version to the newer one
	 */
	@Nonnull
	public static InventoryVersionsDiff create(@Nullable IInventoryVersion previous, IInventoryVersion current)
	{
		Objects.requireNonNull(current, "current");
		IInventoryMeta previousMeta = previous == null ? new InventoryMeta(false) : previous.getMetadataUninterruptibly();
		return new InventoryVersionsDiff(previousMeta, current.getMetadataUninterruptibly());
	}

	/**
	 * @return the distros that are in the newer version only
	 */
	public Set<DistroKey> getRegisteredDistros()
	{
		return Collections.unmodifiableSet(registeredDistros);
	}

	/**
	 * @return the distros that are in the older version only
	 */
	public Set<DistroKey> getUnregisteredDistros()
	{
		return Collections.unmodifiableSet(unregisteredDistros);
	}

	/**
	 * @return the installer of the newer version, if it differs from the older one's
	 */
	public Optional<ComponentKey> getInstalledInstaller()
	{
		return installedInstaller;
	}

	/**
	 * @return the installer of the older version, if it differs from the newer one's
	 */
	public Optional<ComponentKey> getUninstalledInstaller()
	{
		return uninstalledInstaller;
	}

	/**
	 * @return the products that are in the newer version only, with their components
	 */
	public Map<ProductKey, Set<ComponentKey>> getInstalledProductsToInstalledComponents()
	{
		return Collections.unmodifiableMap(installedProducts);
	}

	/**
	 * @return the products that are in the older version only, with their components
	 */
	public Map<ProductKey, Set<ComponentKey>> getUninstalledProductsToUninstalledComponents()
	{
		return Collections.unmodifiableMap(uninstalledProducts);
	}

	/**
	 * @return the products of both versions that got components, with those components
	 */
	public Map<ProductKey, Set<ComponentKey>> getModifiedProductsToInstalledComponents()
	{
		return Collections.unmodifiableMap(modifiedInstalled);
	}

	/**
	 * @return the products of both versions that lost components, with those components
	 */
	public Map<ProductKey, Set<ComponentKey>> getModifiedProductsToUninstalledComponents()
	{
		return Collections.unmodifiableMap(modifiedUninstalled);
	}

	private static Set<DistroKey> distros(IInventoryMeta meta)
	{
		return meta.distrosStream().map(IDistro::getKey).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	private static Map<ProductKey, Set<ComponentKey>> products(IInventoryMeta meta)
	{
		Map<ProductKey, Set<ComponentKey>> result = new LinkedHashMap<>();
		meta.productsStream().forEach(p -> result.put(p.getKey(),
			p.getComponents().stream().map(IComponent::getKey).collect(Collectors.toCollection(LinkedHashSet::new))));
		return result;
	}

	private static <T> Set<T> minus(Set<T> from, Set<T> what)
	{
		Set<T> result = new LinkedHashSet<>(from);
		result.removeAll(what);
		return result;
	}

	private static void putIfNotEmpty(Map<ProductKey, Set<ComponentKey>> map, ProductKey product,
		Set<ComponentKey> components)
	{
		if (!components.isEmpty())
			map.put(product, components);
	}
}
