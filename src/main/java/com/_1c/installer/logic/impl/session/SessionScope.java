/*
 * Implements a Guice scope that caches one instance per binding key between enter and leave.
 * Instances live in an insertion-ordered map that exists only while the scope is active; leave
 * collects the IReleasable ones under the lock and releases them outside it, most recently created
 * first. Providers returned by scope fail whenever they are called outside an active scope.
 */
package com._1c.installer.logic.impl.session;

import static com._1c.installer.logic.impl.session.IMessagesList.Messages;
import static com.google.common.base.Preconditions.checkState;

import com._1c.chassis.gears.lifecycle.IReleasable;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scope;
import com.google.inject.Scopes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session-scope provider. Session scope provider manages objects' scope within installation session.
 *
 */
public class SessionScope
	implements Scope
{

	private Logger logger = LoggerFactory.getLogger(getClass());
	private final Object lock = new Object();
	@GuardedBy("lock")
	private Map<Key<?>, Object> values;
	@GuardedBy("lock")
	private boolean active = false;

	public boolean isActive()
	{
		synchronized (lock)
		{
			return active;
		}
	}

	/**
	 * Enters scope.
	 *
	 * @throws IllegalStateException if scope is active.
	 */
	public void enter()
	{
		synchronized (lock)
		{
			checkState(!active, "Session scope is active.");
			active = true;
			values = new LinkedHashMap<>();
		}
	}

	/**
	 * Leaves scope. Scoped instances that implement {@link IReleasable} are released. Instances that implemented
	 * {@link IReleasable} are released in reverse order as they were scoped.
	 */
	public void leave()
	{
		List<IReleasable> toRelease = new ArrayList<>();

		synchronized (lock)
		{
			if (!active)
			{
				return;
			}

			active = false;

			// Collected under the lock but released after it, so release code that uses the scope
			// does not run while the lock is held.
			values.entrySet().stream()
				.map(Map.Entry::getValue)
				.filter(v -> v instanceof IReleasable)
				.forEach((v) -> toRelease.add((IReleasable) v));

			values.clear();
			values = null;
		}
		
		// Starting the iterator at the end walks backwards: if A is created before B, B is
		// released before A.
		ListIterator<IReleasable> it = toRelease.listIterator(toRelease.size());
		while (it.hasPrevious())
		{
			// Each failure is logged and the loop goes on, so one failing release does not skip
			// the rest.
			try
			{
				it.previous().release();
			}
			catch (Exception ex)
			{
				logger.warn(Messages.unexpectedException(), ex);
			}
		}
		
		toRelease.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Nullable
	@Override
	public <T> Provider<T> scope(Key<T> key, Provider<T> unscoped)
	{
		return new Provider<T>()
		{

			@Override
			public T get()
			{
				synchronized (lock)
				{
					checkState(active, "session scope is not active");
					// Unchecked cast; the map holds either the instance created for this key or
					// NullObject.
					T value = (T) values.get(key);

					// NullObject marks a key whose provider returned null, so the null is cached
					// instead of calling the provider again.
					if (value == NullObject.INSTANCE)
					{
						return null;
					}
					else if (value == null)
					{
						// Creation runs while holding the scope lock, so scoped instances are
						// created one at a time.
						value = unscoped.get();

						// Guice circular proxies are not cached, so the real instance is created
						// and stored on a later call.
						if (!Scopes.isCircularProxy(value))
						{
							values.put(key, (value != null) ? value : NullObject.INSTANCE);
						}
					}

					return value;
				}
			}

			@Override
			public String toString()
			{
				return String.format("%s[SessionScope]", unscoped);
			}

		};
	}

	@Override
	public String toString()
	{
		return "SessionScope";
	}

	private enum NullObject
	{
		INSTANCE
	}
}
