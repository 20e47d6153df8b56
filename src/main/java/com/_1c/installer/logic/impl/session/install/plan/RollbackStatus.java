package com._1c.installer.logic.impl.session.install.plan;

/**
 * Rollback of failed step status.
 */
public enum RollbackStatus {
    /**
     * Rollback has not been started.
     */
    NOT_ACTIVATED,
    /**
     * Rollback is in progress.
     */
    ACTIVATED,
    /**
     * Rollback was started, but was interrupted.
     */
    INTERRUPTED,
    /**
     * Rollback failed.
     */
    FAILED,
    /**
     * Rollback successfully executed.
     */
    SUCCESSFUL
}
