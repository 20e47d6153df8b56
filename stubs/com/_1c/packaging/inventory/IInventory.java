// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An inventory of installed software: numbered, immutable versions, one of them current,
 * and at most one editing version that a commit turns into the next current one.
 */
public interface IInventory
{
	/**
	 * @return all stored versions, ascending
	 */
	@Nonnull
	List<IInventoryVersion> getVersions();

	/**
	 * @return the current version, or {@code null} if none was ever committed
	 */
	@Nullable
	IInventoryVersion getCurrentVersion();

	/**
	 * @return the version that was current before the current one, or {@code null}
	 */
	@Nullable
	IInventoryVersion getPreviousVersion();

	/**
	 * Makes a stored version current; the old current one becomes the previous one.
	 */
	void activate(IInventoryVersion version);

	/**
	 * Takes the exclusive lock, waiting at most the given time.
	 *
	 * @throws InventoryLockedException if another session still holds it
	 */
	void lock(long time, TimeUnit unit) throws InterruptedException;

	/**
	 * Takes the exclusive lock.
	 *
	 * @throws InventoryLockedException if another session holds it
	 */
	void lock();

	/**
	 * @return {@code true} if the lock was taken within the given time
	 */
	boolean tryLock(long time, TimeUnit unit) throws InterruptedException;

	/**
	 * @return {@code true} if the lock was taken
	 */
	boolean tryLock();

	/**
	 * Releases the lock; does nothing if it is not held.
	 */
	void unlock();

	/**
	 * Starts the editing version: a deep copy of the given version, or an empty one.
	 *
	 * @throws IllegalStateException if there is an editing version already
	 */
	IMutableInventoryVersion createNewVersion(@Nullable IInventoryVersion version) throws InterruptedException;

	/**
	 * Stores the editing version as the next version and makes it current.
	 *
	 * @throws InventoryLocationLockedException if this handle does not hold the lock
	 * @throws InventoryFileIoException if the files cannot be written
	 */
	void commitNewVersion() throws InterruptedException;

	/**
	 * Same as {@link #commitNewVersion()}, completed even if the thread is interrupted.
	 */
	void commitNewVersionUninterruptibly();

	/**
	 * Drops the editing version.
	 */
	void rollbackNewVersion();

	/**
	 * @return the editing version, or {@code null} if there is none
	 */
	@Nullable
	IMutableInventoryVersion getEditingVersion();

	InventoryType getType();

	void addListener(IInventoryListener listener);

	void removeListener(IInventoryListener listener);

	@Nonnull
	IInventoryMaintenance getMaintenance();
}
