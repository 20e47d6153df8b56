package com._1c.installer.logic.impl.session.gate.inventory;

import com._1c.packaging.inventory.IInventoryListener;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.IMutableInventoryVersion;
import com._1c.packaging.inventory.InventoryFactory;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

/**
 * Centrally installed software inventory wrapper that supports only read operations.
 * <p>
 * This implementation is useful when consumers of an inventory intend to perform only read operations. This way no
 * system resources are allocated for those operations which will be never called.
 * <p>
 * The delegate inventory must be initialized using {@link #initialize()} method. An attempt to call any other method
 * prior to the initialization end up with {@link IllegalStateException}.
 */
@ThreadSafe
public class CentralReadonlyInventory extends AbstractDelegatingInventory
{
	private final InventoryFactory factory;

	@Inject
	CentralReadonlyInventory(InventoryFactory factory)
	{
		Preconditions.checkArgument(factory != null, "factory must not be null");
		this.factory = factory;
	}

	/**
	 * Opens the central inventory without taking its lock. Calling this again replaces the
	 * delegate.
	 */
	@Override
	public void initialize()
	{
		delegate = factory.createCentralInventory();
	}

	/**
	 * Locking, editing, activation and listener methods all throw UnsupportedOperationException.
	 * Getters that are not overridden here still reach the delegate.
	 */
	@Override
	public void activate(IInventoryVersion version)
	{
		throw notSupported();
	}

	@Override
	public void lock(long time, TimeUnit unit) throws InterruptedException
	{
		throw notSupported();
	}

	@Override
	public void lock()
	{
		throw notSupported();
	}

	@Override
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException
	{
		throw notSupported();
	}

	@Override
	public boolean tryLock()
	{
		throw notSupported();
	}

	@Override
	public void unlock()
	{
		throw notSupported();
	}

	@Override
	public IMutableInventoryVersion createNewVersion(@Nullable IInventoryVersion version) throws InterruptedException
	{
		throw notSupported();
	}

	@Override
	public void commitNewVersion() throws InterruptedException
	{
		throw notSupported();
	}

	@Override
	public void commitNewVersionUninterruptibly()
	{
		throw notSupported();
	}

	@Override
	public void rollbackNewVersion()
	{
		throw notSupported();
	}

	@Override
	@Nullable
	public IMutableInventoryVersion getEditingVersion()
	{
		// Throws rather than returning null, so callers cannot read "no editing version" from this
		// inventory.
		throw notSupported();
	}

	@Override
	public void addListener(IInventoryListener listener)
	{
		throw notSupported();
	}

	@Override
	public void removeListener(IInventoryListener listener)
	{
		throw notSupported();
	}

	/**
	 * Returns the exception instead of throwing it, so each caller can write "throw
	 * notSupported()" and the compiler treats that as ending the method.
	 */
	private UnsupportedOperationException notSupported()
	{
		return new UnsupportedOperationException("Operation is not supported on read-only inventory.");
	}
}
