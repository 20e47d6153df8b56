package com._1c.installer.logic.session;

import com._1c.installer.logic.InstallerInitializationException;

/**
 * Signals that another installer process (running in the same context) owns the lock.
 */
public class ConcurrentInstallerProcessException extends InstallerInitializationException
{
    public ConcurrentInstallerProcessException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Returns false so the user sees only this exception's message, not its cause.
     */
    @Override
    public boolean isShowCauseToUser()
    {
        return false;
    }
}
