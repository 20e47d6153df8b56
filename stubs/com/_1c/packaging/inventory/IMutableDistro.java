// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import com._1c.packaging.model.shared.ProductKey;

import java.util.Optional;

/**
 * A distro of the editing version.
 */
public interface IMutableDistro
{
	/**
	 * @return a read view that shows the changes at once
	 */
	IDistro view();

	Optional<IMutableProduct> getMutableProduct(ProductKey key);

	/**
	 * @return the product with this key, added with the given attributes and the current time if absent
	 */
	IMutableProduct installProductIfAbsent(ProductKey key, IMutableProduct.IRequiredAttributes attributes);

	void uninstallProductIfPresent(ProductKey key);
}
