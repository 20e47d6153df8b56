package com._1c.installer.logic.impl.session.install.plan;

/**
 * Kind of incompletion of the current step.
 */
public enum UncompletionType {
    /**
     * Step is in progress.
     */
    IN_PROGRESS,

    /**
     * Step is in progress and can not be interrupted safely.
     */
    IN_PROGRESS_NOT_INTERRUPTIBLE,

    /**
     * Step was interrupted.
     */
    INTERRUPTED,

    /**
     * Step was failed.
     */
    FAILED
}
