// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.ProductKey;

import java.util.Collection;
import java.util.Optional;

/**
 * A distro registered in the inventory, with its installed products.
 */
public interface IDistro
{
	DistroKey getKey();

	Collection<IProduct> getProducts();

	Optional<IProduct> findProduct(ProductKey key);
}
