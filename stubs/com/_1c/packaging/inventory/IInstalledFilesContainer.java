// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import java.util.function.BiConsumer;

/**
 * Something that has installed files: paths relative to its folder, with their metadata.
 */
public interface IInstalledFilesContainer
{
	/**
	 * Calls the action for every installed file.
	 *
	 * @throws InterruptedException if the thread is interrupted, or the action throws it
	 */
	void snapshotAction(ISnapshotAction action) throws InterruptedException;

	/**
	 * Calls the action for every installed file.
	 */
	void snapshotActionUninterruptibly(BiConsumer<String, InstalledFileMeta> action);

	/**
	 * Action on an installed file: its path relative to the container folder, and its metadata.
	 */
	@FunctionalInterface
	interface ISnapshotAction
	{
		void apply(String path, InstalledFileMeta meta) throws InterruptedException;
	}
}
