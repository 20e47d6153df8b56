// Replacement of the maker's chassis library (com._1c.chassis.gears), which can't be had: only the members the installer logic calls.
package com._1c.chassis.gears.lifecycle;

/**
 * Something that is initialized before use and released after it.
 *
 * @param <E> the exception the initialization may throw
 */
public interface ILifeCycle<E extends Exception>
	extends IReleasable
{
	/**
	 * Initializes this object.
	 */
	void initialize() throws E;
}
