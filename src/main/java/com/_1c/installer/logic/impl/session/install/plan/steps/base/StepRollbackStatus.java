package com._1c.installer.logic.impl.session.install.plan.steps.base;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * <p>
 * Class representing the rollback status of an installation step.
 * <p>
 * The constructor has package-private visibility.
 */
@Immutable
public final class StepRollbackStatus {
    /**
     * Installation step description
     */
    private final String stepDescription;

    /**
     * Rollback phase
     */
    private final ActivityPhase phase;

    /**
     * Rollback phase description
     */
    private final String phaseDescription;

    /**
     * Whether rollback is possible
     */
    private final boolean rollbackPossible;

    /**
     * Exception object causing the failure
     */
    @Nullable
    private final Throwable failureCause;

    /**
     * List of follow-up recovery instructions for the user
     */
    @Nonnull
    private final List<String> recoveryInstructions;

    /**
     * Constructor.
     *
     * @param stepDescription      installation step description
     * @param phase                rollback phase
     * @param phaseDescription     rollback phase description
     * @param rollbackPossible     whether rollback is possible
     * @param failureCause         failure cause or {@code null}
     * @param recoveryInstructions list of follow-up recovery instructions for the user or {@code null}
     */
    StepRollbackStatus(final String stepDescription, final ActivityPhase phase, final String phaseDescription,
                       final boolean rollbackPossible, @Nullable final Throwable failureCause,
                       @Nullable final List<String> recoveryInstructions) {
        // emptyToNull maps both null and "" to null, so an empty description is rejected just like
        // a missing one, with IllegalArgumentException.
        Preconditions.checkArgument(Strings.emptyToNull(stepDescription) != null,
                "stepDescription must be not null and not empty.");
        // Phase is checked only for null; there is nothing to be empty.
        Preconditions.checkArgument(phase != null, "phase must be not null and not empty.");
        Preconditions.checkArgument(Strings.emptyToNull(phaseDescription) != null,
                "phaseDescription must be not null and not empty.");
        this.stepDescription = stepDescription;
        this.phase = phase;
        this.phaseDescription = phaseDescription;
        this.rollbackPossible = rollbackPossible;
        this.failureCause = failureCause;
        // Copies the caller's list and wraps it read-only, so later changes to the argument don't
        // show through. Null becomes an empty list, which is why the getter never returns null.
        this.recoveryInstructions = recoveryInstructions != null ? Collections.unmodifiableList(
                new ArrayList<>(recoveryInstructions)) : Collections.emptyList();
    }

    /**
     * Returns the installation step description.
     *
     * @return installation step description, not {@code null}
     */
    @Nonnull
    public String getStepDescription() {
        return stepDescription;
    }

    /**
     * Returns the rollback phase.
     *
     * @return {@code ActivityPhase} representing the rollback phase, not {@code null}
     */
    @Nonnull
    public ActivityPhase getPhase() {
        return phase;
    }

    /**
     * Returns the description of the rollback phase.
     *
     * @return description of the {@code ActivityPhase}, not {@code null}
     */
    @Nonnull
    public String getPhaseDescription() {
        return phaseDescription;
    }

    /**
     * Returns whether the rollback can proceed.
     *
     * @return {@code true} if rollback is possible, {@code false} otherwise
     */
    public boolean isRollbackPossible() {
        return rollbackPossible;
    }

    /**
     * Returns the exception object representing the cause of the failure.
     *
     * @return exception object representing the cause of the failure or {@code null}
     */
    @Nullable
    public Throwable getFailureCause() {
        // Null when no exception was given; nothing here ties this to isRollbackPossible, so any
        // combination can occur.
        return failureCause;
    }

    /**
     * Provides the list of instructions for the user to manually perform follow-up recovery actions.
     *
     * @return list of recovery instructions, not {@code null}
     */
    @Nonnull
    public List<String> getRecoveryInstructions() {
        // Returns the read-only copy made in the constructor; trying to modify it throws
        // UnsupportedOperationException.
        return recoveryInstructions;
    }
}
