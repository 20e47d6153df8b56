package com._1c.installer.logic.session;

/**
 * Interface for callback objects registered in {@link IInstallationManager} via
 * {@link IInstallationManager#openSession(java.nio.file.Path, ISessionCallback) openSession} method.
 *
 * Only one of {@link #onSessionStarted(IInstallationSession)} and {@link #onSessionFailure(Throwable)}
 * is called for a session.
 */
public interface ISessionCallback
{

    /**
     * Called when new installation session is successfully opened.
     */
    void onSessionStarted(IInstallationSession session);

    /**
     * Called if new installation session cannot be opened.
     */
    void onSessionFailure(Throwable t);

}
