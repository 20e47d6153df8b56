/*
 * Forwards every inventory call to a delegate that a subclass supplies in initialize(), guarding
 * each call so that use before initialization fails fast. Subclasses assign the protected delegate
 * field, and each method here runs checkInitialized first and then passes its arguments and result
 * through unchanged. Locking, version editing, commits and listeners therefore behave exactly as
 * the delegate defines them, and subclasses may override single methods to restrict them.
 */
package com._1c.installer.logic.impl.session.gate.inventory;

import com._1c.packaging.inventory.IInventory;
import com._1c.packaging.inventory.IInventoryListener;
import com._1c.packaging.inventory.IInventoryMaintenance;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.IMutableInventoryVersion;
import com._1c.packaging.inventory.InventoryType;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public abstract class AbstractDelegatingInventory implements IInventory
{
	/**
	 * Null until a subclass's initialize() assigns it; volatile so an assignment made on one
	 * thread is visible to calls made on another.
	 */
	protected volatile IInventory delegate;

	/**
	 * Implementations must set delegate; until they do, every inventory method of this class
	 * throws IllegalStateException with the message not initialized.
	 */
	public abstract void initialize() throws InterruptedException;

	@Override
	@Nonnull
	public List<IInventoryVersion> getVersions()
	{
		checkInitialized();
		return delegate.getVersions();
	}

	@Override
	@Nullable
	public IInventoryVersion getCurrentVersion()
	{
		checkInitialized();
		return delegate.getCurrentVersion();
	}

	@Override
	@Nullable
	public IInventoryVersion getPreviousVersion()
	{
		checkInitialized();
		return delegate.getPreviousVersion();
	}

	@Override
	public void activate(IInventoryVersion version)
	{
		checkInitialized();
		delegate.activate(version);
	}

	@Override
	public void lock(long time, TimeUnit unit) throws InterruptedException
	{
		checkInitialized();
		delegate.lock(time, unit);
	}

	@Override
	public void lock()
	{
		checkInitialized();
		delegate.lock();
	}

	@Override
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException
	{
		checkInitialized();
		return delegate.tryLock(time, unit);
	}

	@Override
	public boolean tryLock()
	{
		checkInitialized();
		return delegate.tryLock();
	}

	@Override
	public void unlock()
	{
		checkInitialized();
		delegate.unlock();
	}

	/**
	 * The editing version lives in the delegate, so commitNewVersion, rollbackNewVersion and
	 * getEditingVersion below act on whatever this call created there.
	 */
	@Override
	public IMutableInventoryVersion createNewVersion(@Nullable IInventoryVersion version) throws InterruptedException
	{
		checkInitialized();
		return delegate.createNewVersion(version);
	}

	@Override
	public void commitNewVersion() throws InterruptedException
	{
		checkInitialized();
		delegate.commitNewVersion();
	}

	@Override
	public void commitNewVersionUninterruptibly()
	{
		checkInitialized();
		delegate.commitNewVersionUninterruptibly();
	}

	@Override
	public void rollbackNewVersion()
	{
		checkInitialized();
		delegate.rollbackNewVersion();
	}

	@Override
	@Nullable
	public IMutableInventoryVersion getEditingVersion()
	{
		checkInitialized();
		return delegate.getEditingVersion();
	}

	@Override
	public InventoryType getType()
	{
		checkInitialized();
		return delegate.getType();
	}

	@Override
	public void addListener(IInventoryListener listener)
	{
		checkInitialized();
		delegate.addListener(listener);
	}

	@Override
	public void removeListener(IInventoryListener listener)
	{
		checkInitialized();
		delegate.removeListener(listener);
	}

	@Override
	@Nonnull
	public IInventoryMaintenance getMaintenance()
	{
		checkInitialized();
		return delegate.getMaintenance();
	}

	/**
	 * A null delegate is the only state checked; once it is set, calls go straight through and any
	 * failure comes from the delegate itself.
	 */
	private void checkInitialized()
	{
		if (delegate == null)
		{
			throw new IllegalStateException("not initialized");
		}
	}
}
