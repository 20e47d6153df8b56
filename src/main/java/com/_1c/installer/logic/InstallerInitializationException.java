package com._1c.installer.logic;

/**
 * Exception for any problem, which can occur during installer initialization, e.g. unrecoverable problem
 * with configuration which can occur at the module creation.
 * <p/>
 *
 * Note, that its appearance means that installator cannot work at the machine in general.
 * Expected to be escalated and logged in the startup procedure.
 */
public abstract class InstallerInitializationException extends InstallerException {

    /**
     * Abstract, so only subclasses are thrown; FailureTypeResolver registers this type, making
     * every subclass a preparation failure.
     */
    public InstallerInitializationException(String message) {
        super(message);
    }

    public InstallerInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
