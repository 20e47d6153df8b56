package com._1c.installer.logic.session;

import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.InstallationActionRequest;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * A gateway to {@link IInstallationSession} management.
 */
@ThreadSafe
public interface IInstallationManager
{
    /**
     * Opens an instance of {@link IInstallationSession} and returns the ({@link ISessionFuture future}) handle
     * that can be used to {@link ISessionFuture#cancel() abort} the session at any time. Callback methods of
     * {@code callback} object will be called from some indeterminate worker thread. It is guaranteed that
     * either {@link ISessionCallback#onSessionStarted(IInstallationSession) onSessionStarted} <b>or</b>
     * {@link ISessionCallback#onSessionFailure(Throwable) onSessionFailure} will be called. {@code null} may be used
     * for {@code distroPath} to indicate that default distro location must be used.
     * </p>
     * In order to keep some session active, the handle returned must be kept on stack or stored in a field.
     */
    @Nonnull
    ISessionFuture openSession(@Nullable Path distroPath, ISessionCallback callback);

    /**
     * Returns an instance to current session or throws {@link IllegalStateException} if none open.
     */
    @Nonnull
    IInstallationSession currentSession();

    /**
     * Returns the current installation session, if any, empty otherwise.
     */
    @Nonnull
    Optional<IInstallationSession> currentSessionIfOpened();

    /**
     * Closes the current session in background and returns a future object that completes
     * when session is closed successfuly.
     */
    @Nonnull
    CompletableFuture<Void> closeSession();

    /**
     * Closes the current session in background and returns a future object that completes
     * when session is closed successfuly.
     * <p>
     * This method should be called after openSession() returns ISessionFuture and that future
     * fails, as we don't have any hope for automatic resource disposal in this case.
     *
     * @param error Failure to report with the close future. Must not be null.
     */
    @Nonnull
    CompletableFuture<Void> closeFailedSession(Throwable error);

    /**
     * Starts an installation action represented by {@code actionRequest}. The action output will be delivered
     * to {@code listener}.
     *
     * @throws IllegalStateException
     *              if there is no current session, or
     *              if some action is currently being executed
     * @see #suspendInstallation()
     * @see #resumeInstallation()
     * @see #cancelInstallation(IInstallationListener)
     */
    void startInstallation(InstallationActionRequest actionRequest, IInstallationListener listener);

    /**
     * Suspends the currently executing action. Does nothing if no action is being executed.
     * <p>
     * Note: this method just makes current action to return immediately after finishing current step,
     * it will <b>not</b> wait until a currently executing step finishes.
     *
     * @see #startInstallation(InstallationActionRequest, IInstallationListener)
     * @see #resumeInstallation()
     * @see #cancelInstallation(IInstallationListener)
     */
    void suspendInstallation();

    /**
     * Resumes previously (at least once) started action.
     * Does nothing if an action is currently being executed.
     *
     * @see #startInstallation(InstallationActionRequest, IInstallationListener)
     * @see #suspendInstallation()
     * @see #cancelInstallation(IInstallationListener)
     */
    void resumeInstallation();

    /**
     * Cancels the executing or suspended installation action. Does nothing if no action is being executed or suspended.
     * <p>
     * Note: this method just makes current action to cancel immediately after finishing current step,
     * it will <b>not</b> wait until a currently executing step finishes.
     *
     * @see #startInstallation(InstallationActionRequest, IInstallationListener)
     * @see #suspendInstallation()
     * @see #resumeInstallation()
     */
    void cancelInstallation(IInstallationListener canceledListener);

    /**
     * A future object that holds an instance of {@code IInstallationSession}.
     */
    interface ISessionFuture
    {
        /**
         * Cancels session start task if it is in progress and aborts opened session (if any).
         *
         * @return {@code true} if session is now in cancelled state, {@code false} if it is already
         *      finished or failed because of something else
         */
        boolean cancel();
    }

}
