// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The content of an inventory version.
 */
public interface IInventoryMeta
{
	/**
	 * @return the absolute, normalized root of the installed files
	 */
	Path getProductsHome();

	/**
	 * @return the components of all products; a component of several products comes once per product.
	 * The installer component is not among them.
	 */
	Stream<IComponent> componentsStream();

	/**
	 * @return the products of all distros
	 */
	Stream<IProduct> productsStream();

	Stream<IDistro> distrosStream();

	Collection<IDistro> getDistros();

	Optional<IDistro> findDistro(DistroKey key);

	/**
	 * @return {@code true} if any product has a component with this key
	 */
	boolean componentExists(ComponentKey key);

	boolean productExists(ProductKey key);

	Optional<IInstallerComponent> getInstallerComponent();
}
