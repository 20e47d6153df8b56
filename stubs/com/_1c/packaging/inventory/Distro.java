// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.ProductKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A distro of an inventory version with its products; its own live view.
 */
final class Distro
	implements IDistro, IMutableDistro
{
	private final InventoryMeta root;
	private final DistroKey key;
	private final Map<ProductKey, Product> products = new LinkedHashMap<>();

	Distro(InventoryMeta root, DistroKey key)
	{
		this.root = root;
		this.key = key;
	}

	@Override
	public DistroKey getKey()
	{
		return key;
	}

	@Override
	public Collection<IProduct> getProducts()
	{
		return Collections.unmodifiableList(new ArrayList<IProduct>(products.values()));
	}

	@Override
	public Optional<IProduct> findProduct(ProductKey key)
	{
		return Optional.ofNullable(products.get(key));
	}

	@Override
	public IDistro view()
	{
		return this;
	}

	@Override
	public Optional<IMutableProduct> getMutableProduct(ProductKey key)
	{
		root.checkEditable();
		return Optional.ofNullable(products.get(key));
	}

	@Override
	public IMutableProduct installProductIfAbsent(ProductKey key, IMutableProduct.IRequiredAttributes attributes)
	{
		root.checkEditable();
		Objects.requireNonNull(attributes, "attributes");
		return products.computeIfAbsent(Objects.requireNonNull(key, "key"), k -> new Product(root, this, k, attributes));
	}

	@Override
	public void uninstallProductIfPresent(ProductKey key)
	{
		root.checkEditable();
		products.remove(key);
	}

	Stream<Product> products()
	{
		return new ArrayList<>(products.values()).stream();
	}

	Map<String, Object> toMap()
	{
		Map<String, Object> map = InventoryYaml.keyMap(key.getId(), key.getVersion(), key.getOsType(), key.getArchitecture());
		map.put("products", products.values().stream().map(Product::toMap).collect(Collectors.toList()));
		return map;
	}

	static Distro fromMap(InventoryMeta root, Map<String, Object> map)
	{
		Distro distro = new Distro(root, new DistroKey(InventoryYaml.required(map, "id"), InventoryYaml.version(map),
			InventoryYaml.osType(map), InventoryYaml.architecture(map)));
		for (Map<String, Object> productMap : InventoryYaml.maps(map, "products"))
		{
			Product product = Product.fromMap(root, distro, productMap);
			distro.products.put(product.getKey(), product);
		}
		return distro;
	}
}
