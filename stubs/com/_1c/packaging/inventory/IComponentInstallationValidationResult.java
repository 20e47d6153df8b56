// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import java.util.Optional;

/**
 * Whether a component may be installed into a product.
 */
public interface IComponentInstallationValidationResult
{
	/**
	 * @return the component of the product that has the same key, if any
	 */
	Optional<IComponent> getDuplicate();
}
