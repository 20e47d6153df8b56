// Replacement of the maker's chassis library (com._1c.chassis.gears), which can't be had: only the members the installer logic calls.
package com._1c.chassis.gears.lifecycle;

/**
 * Something that holds resources until released.
 */
public interface IReleasable
{
	/**
	 * Releases the resources held.
	 */
	void release();
}
