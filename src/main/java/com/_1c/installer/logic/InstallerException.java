package com._1c.installer.logic;

/**
 * Base unchecked exception of the installer logic.
 */
public abstract class InstallerException extends RuntimeException {

    public InstallerException(String message) {
        super(message);
    }

    public InstallerException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Tells whether the cause of this exception may be shown to the user.
     *
     * @return {@code true} by default
     */
    public boolean isShowCauseToUser() {
        return true;
    }
}
