/*
 * Manages the lifecycle of one installation session per manager instance and forwards installation
 * commands to the injected InstallationAction. openSession moves a lock-guarded state from ABSENT
 * to OPENING and runs the opening on the injected executor: that task enters the SessionScope,
 * gets an InstallationSession from the provider, initializes it and then reports to the callback.
 * closeSession and closeFailedSession set the state to CLOSED and leave the scope on the executor,
 * first waiting on a one-shot latch if an opening is still in progress. Install, suspend, resume
 * and cancel commands require the OPENED state.
 */
package com._1c.installer.logic.impl.session;

import static com._1c.installer.logic.impl.session.IMessagesList.Messages;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com._1c.installer.logic.impl.session.install.InstallationAction;
import com._1c.installer.logic.session.IInstallationManager;
import com._1c.installer.logic.session.IInstallationSession;
import com._1c.installer.logic.session.ISessionCallback;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.InstallationActionRequest;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IInstallationManager} implementation.
 *
 */
@ThreadSafe
public class InstallationManager
	implements IInstallationManager
{

	private Logger logger = LoggerFactory.getLogger(getClass());
	private final SessionScope sessionScope;
	private final Provider<InstallationSession> sessionProvider;
	private final InstallationAction installationAction;
	private final ExecutorService executor;

	/**
	 * Guards sessionState only; the latch and the scope have their own synchronization.
	 */
	private final Object lock = new Object();

	@GuardedBy("lock")
	private SessionState sessionState = SessionState.ABSENT;

	/**
	 * Released when the opening task ends or fails, or when cancellation stops it from starting;
	 * closeSessionInternal waits on it so the scope is not left while the opening may still enter
	 * it. Single-use: once at zero, await returns immediately.
	 */
	private final CountDownLatch sessionOpeningLatch = new CountDownLatch(1);

	@Inject
	InstallationManager(SessionScope sessionScope,
		Provider<InstallationSession> sessionProvider,
		InstallationAction installationAction,
		@Named("InstallerLogic") ExecutorService executor)
	{
		this.sessionScope = sessionScope;
		this.sessionProvider = sessionProvider;
		this.installationAction = installationAction;
		this.executor = executor;
	}

	@Override
	@Nonnull
	public ISessionFuture openSession(@Nullable Path sourceDir, ISessionCallback callback)
	{
		synchronized (lock)
		{
			// Only the first call passes; later calls fail even after a close, since no code sets
			// the state back to ABSENT.
			checkState(sessionState == SessionState.ABSENT, "session creation already requested");
			sessionState = SessionState.OPENING;
		}

		// Shared by the task and the cancel handle so that exactly one of them claims the start:
		// whichever sets it first decides whether the task does any work.
		AtomicBoolean started = new AtomicBoolean();
		Future<?> future = executor.submit(() ->
		{
			// The cancel handle has already claimed the start, so the task does nothing; this
			// return is outside the try, so the finally block does not run and the handle counts
			// down the latch itself.
			if (!started.compareAndSet(false, true))
			{
				return;
			}
			try
			{
				sessionScope.enter();
				InstallationSession session = sessionProvider.get();
				session.initialize(sourceDir);
				synchronized (lock)
				{
					// A close issued during initialization has already set CLOSED, so this throws
					// and the Throwable handler below reports the failure.
					checkState(sessionState == SessionState.OPENING, "session is closed");
					sessionState = SessionState.OPENED;
				}
				// Released before the callback so a close requested from inside onSessionStarted
				// does not wait on this thread; the second countDown in finally has no effect on a
				// latch already at zero.
				sessionOpeningLatch.countDown();

				try
				{
					callback.onSessionStarted(session);
				}
				catch (Throwable th)
				{
					logger.error(th.getMessage(), th);
					// If onSessionFailure throws here, the outer Throwable handler runs and calls
					// it again with the new exception; leave is then a no-op because the scope is
					// no longer active.
					setSessionState(SessionState.CLOSED);
					sessionScope.leave();
					callback.onSessionFailure(th);
				}
			}
			catch (InterruptedException ex)
			{
				setSessionState(SessionState.CLOSED);
				sessionScope.leave();
				callback.onSessionFailure(ex);
				// Restores the interrupt flag after the failure has been reported, so the executor
				// thread still sees it.
				Thread.currentThread().interrupt();
			}
			catch (Throwable th)
			{
				// Errors from cleanup or from the callback are only logged, so control still
				// reaches the countDown in finally.
				try
				{
					setSessionState(SessionState.CLOSED);
					sessionScope.leave();
					callback.onSessionFailure(th);
				}
				catch (Throwable callbackTh)
				{
					logger.error(callbackTh.getMessage(), callbackTh);
				}
			}
			finally
			{
				sessionOpeningLatch.countDown();
			}
		});

		return () ->
		{
			// true interrupts the opening if it is running; cancel returns false when the task has
			// already finished.
			boolean cancelled = future.cancel(true);
			if (started.compareAndSet(false, true))
			{
				// the opening task will not run: nothing else releases those waiting for it
				sessionOpeningLatch.countDown();
			}
			return cancelled;
		};
	}

	@Override
	@Nonnull
	public IInstallationSession currentSession()
	{
		synchronized (lock)
		{
			checkState(sessionState == SessionState.OPENED, "session is not opened");
			// Holding the lock keeps the state from changing between the check and the lookup.
			return sessionProvider.get();
		}
	}

	@Override
	@Nonnull
	public Optional<IInstallationSession> currentSessionIfOpened()
	{
		synchronized (lock)
		{
			if (sessionState == SessionState.OPENED)
			{
				return Optional.of(sessionProvider.get());
			}
			else
			{
				return Optional.empty();
			}
		}
	}

	@Override
	@Nonnull
	public CompletableFuture<Void> closeSession()
	{
		return closeSessionInternal();
	}

	@Override
	@Nonnull
	public CompletableFuture<Void> closeFailedSession(Throwable failureCause)
	{
		checkArgument(failureCause != null, "failureCause must not be null.");
		CompletableFuture<Void> closeFuture = new CompletableFuture<>();

		// The returned future is a separate one completed from the close outcome, so completing it
		// from outside does not affect the close task.
		closeSessionInternal().handle((nothing, throwable) ->
		{
			if (throwable != null)
			{
				closeFuture.completeExceptionally(throwable);
			}
			else
			{
				closeFuture.complete(null);
			}

			return null;
		});

		return closeFuture;
	}

	@Override
	public void startInstallation(InstallationActionRequest request, IInstallationListener listener)
	{
		synchronized (lock)
		{
			// Checked once under the lock; the state may change afterwards, because logging and
			// the action start run outside it.
			checkState(sessionState == SessionState.OPENED, "session is not opened");
		}

		logger.info(Messages.installationStarted());
		
		if (request.isIgnoreHardwareChecks()) logger.info(Messages.logHardwareConfirmation());
		
		if (request.isIgnoreSignatureWarnings()) logger.info(Messages.logUserConfirmation());

		// Every chosen product and its components are logged before the action starts; modified
		// products reuse the install and uninstall component texts for their added and removed
		// components.
		request.getProductsToInstall().forEach(p -> {
			logger.info(Messages.productChoosenForInstallation(p.getKey()));
			p.getSelectedComponents().forEach(ck -> logger.info(Messages.productComponentChoosenForInstallation(p.getKey(), ck)));
		});
		request.getProductsToUninstall().forEach(p -> {
			logger.info(Messages.productChoosenForUninstallation(p.getKey()));
			p.getSelectedComponents().forEach(ck -> logger.info(Messages.productComponentChoosenForUninstallation(p.getKey(), ck)));
		});
		request.getProductsToModify().forEach(p -> {
			logger.info(Messages.productChoosenForModification(p.getKey()));
			p.getComponentsToInstall().forEach(ck -> logger.info(Messages.productComponentChoosenForInstallation(p.getKey(), ck)));
			p.getComponentsToUninstall().forEach(ck -> logger.info(Messages.productComponentChoosenForUninstallation(p.getKey(), ck)));
		});

		installationAction.start(request, listener);
	}

	@Override
	public void suspendInstallation()
	{
		synchronized (lock)
		{
			checkState(sessionState == SessionState.OPENED, "session is not opened");
		}
		
		installationAction.suspend();
	}

	@Override
	public void resumeInstallation()
	{
		synchronized (lock)
		{
			checkState(sessionState == SessionState.OPENED, "session is not opened");
		}
		
		installationAction.resume();
	}

	@Override
	public void cancelInstallation(IInstallationListener listener)
	{
		synchronized (lock)
		{
			checkState(sessionState == SessionState.OPENED, "session is not opened");
		}
		
		installationAction.cancel(listener);
	}

	private CompletableFuture<Void> closeSessionInternal()
	{
		SessionState previousState;

		synchronized (lock)
		{
			// Read and overwrite happen in one locked step, so concurrent closes each see a single
			// previous state; closing twice is allowed, and the second call only leaves an already
			// inactive scope.
			previousState = sessionState;
			sessionState = SessionState.CLOSED;
		}

		if (previousState == SessionState.OPENING)
		{
			// An opening in progress may still enter the scope or create objects in it, so leave
			// waits for the latch; otherwise leave could run before enter and the scope entered
			// afterwards would not be left by this close.
			return CompletableFuture.runAsync(() ->
			{
				try
				{
					sessionOpeningLatch.await();
					sessionScope.leave();
				}
				catch (InterruptedException ex)
				{
					Thread.currentThread().interrupt();
					// Wrapping the interruption makes the returned future complete exceptionally.
					throw new IllegalStateException(ex);
				}
			}, executor);
		}
		else
		{
			// For ABSENT, OPENED or CLOSED the scope is left directly; leave returns at once when
			// the scope is not active.
			return CompletableFuture.runAsync(sessionScope::leave, executor);
		}
	}

	private void setSessionState(SessionState state)
	{
		synchronized (lock)
		{
			sessionState = state;
		}
	}

	/**
	 * ABSENT before openSession, OPENING during initialization, OPENED after success, CLOSED after
	 * a failure or a close; no transition leads back to ABSENT.
	 */
	enum SessionState
	{

		ABSENT, OPENING, OPENED, CLOSED
	}

}
