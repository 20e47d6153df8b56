package com._1c.installer.logic.session;

import com._1c.installer.logic.InstallerInitializationException;

/**
 * Thrown by installer subsystems if that subsystem is presented in distribution kit,
 * but cannot work in user mode.
 */
public final class UserModeIsNotSupportedException extends InstallerInitializationException
{
    /**
     * Takes no cause, so the message alone must say which subsystem cannot run in user mode.
     */
    public UserModeIsNotSupportedException(String message)
    {
        super(message);
    }
}
