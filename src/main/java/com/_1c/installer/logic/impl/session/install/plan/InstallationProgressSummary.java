package com._1c.installer.logic.impl.session.install.plan;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Summary of installation progress.
 */
@Immutable
public final class InstallationProgressSummary {

    private static final String NOT_SUPPORTED_OPERATION_MSG = "This method is not supported by this object.";

    private final List<String> notActivatedStepsDescription;
    private final String uncompletedStepDescription;
    private final String uncompletedStepStatusDescription;
    private final UncompletionType uncompletionType;
    private final RollbackStatus rollbackStatus;
    private final String uncompletedStepRollbackStatusDescription;
    private final List<String> userRecoveryInstructions;
    private final List<String> completedStepsDescription;
    private final List<String> failedStepsDescription;

    /**
     * Creates progress summary with given parameters.
     *
     * @param completedStepsDescription Descriptions of completed steps.
     * @param failedStepsDescription Description of failed steps.
     * @param uncompletedStepDescription Current step or null.
     * @param uncompletionType Status of current step.
     * @param uncompletedStepStatusDescription Status description of current step.
     * @param rollbackStatus Rollback of current step status.
     * @param uncompletedStepRollbackStatusDescription Description of rollback of current step status.
     * @param userRecoveryInstructions Step instructions for user.
     * @param notActivatedStepsDescription Descriptions of not activated steps.
     */
     InstallationProgressSummary(
            List<String> completedStepsDescription,
            List<String> failedStepsDescription,
            @Nullable String uncompletedStepDescription,
            @Nullable UncompletionType uncompletionType,
            @Nullable String uncompletedStepStatusDescription,
            @Nullable RollbackStatus rollbackStatus,
            @Nullable String uncompletedStepRollbackStatusDescription,
            List<String> userRecoveryInstructions,
            List<String> notActivatedStepsDescription) {

        // The lists are wrapped, not copied. The getters return read-only views, so later changes
        // to the caller's lists show through. Collections.unmodifiableList rejects null with
        // NullPointerException, so every list argument must be non-null.
        this.completedStepsDescription = Collections.unmodifiableList(completedStepsDescription);
        this.failedStepsDescription = Collections.unmodifiableList(failedStepsDescription);
        // The values describing the current step are all optional. A null description means no
        // step is currently unfinished, and the type, status and rollback fields are then null as
        // well.
        this.uncompletedStepDescription = uncompletedStepDescription;
        this.uncompletionType = uncompletionType;
        this.uncompletedStepStatusDescription = uncompletedStepStatusDescription;
        this.rollbackStatus = rollbackStatus;
        this.uncompletedStepRollbackStatusDescription = uncompletedStepRollbackStatusDescription;
        this.userRecoveryInstructions = Collections.unmodifiableList(userRecoveryInstructions);
        this.notActivatedStepsDescription = Collections.unmodifiableList(notActivatedStepsDescription);
    }

    /**
     * Descriptions of completed steps.
     *
     * @return Descriptions of completed steps.
     * @throws UnsupportedOperationException If information about completed steps is not available.
     */
    @Nonnull
    public List<String> getCompletedStepsDescription() {
        if (completedStepsDescription == null) {
            throw new UnsupportedOperationException(NOT_SUPPORTED_OPERATION_MSG);
        }
        return completedStepsDescription;
    }

    /**
     * Descriptions of failed steps.
     *
     * @return Descriptions of failed steps.
     * @throws UnsupportedOperationException If information about failed steps is not available.
     */
    @Nonnull
    public List<String> getFailedStepsDescription() {
        if (failedStepsDescription == null) {
            throw new UnsupportedOperationException(NOT_SUPPORTED_OPERATION_MSG);
        }
        return failedStepsDescription;
    }

    /**
     * Descriptions of current not-completed step.
     *
     * @return Descriptions of current not-completed step, or {@code null} when there is no not-completed step.
     */
    @Nullable
    public String getUncompletedStepDescription() {
        return uncompletedStepDescription;
    }

    /**
     * Type of incompletion of current step if it is not completed.
     *
     * @return Incompletion type or null.
     */
    @Nullable
    public UncompletionType getUncompletionType() {
        return uncompletionType;
    }

    /**
     * Status description of current not-completed step.
     *
     * @return Status description or {@code null} when there is no current not-completed step.
     */
    @Nullable
    public String getUncompletedStepStatusDescription() {
        return uncompletedStepStatusDescription;
    }

    /**
     * Rollback of current step status.
     *
     * @return Rollback of current step status.
     */
    @Nullable
    public RollbackStatus getRollbackStatus() {
        return rollbackStatus;
    }

    /**
     * Description of rollback of current step status.
     *
     * @return Description or null.
     */
    @Nullable
    public String getUncompletedStepRollbackStatusDescription() {
        return uncompletedStepRollbackStatusDescription;
    }

    /**
     * Instructions for user to bring the system back to a healthy state.
     *
     * @return Instructions.
     */
    @Nonnull
    public List<String> getUserRecoveryInstructions() {
        // This is a read-only view: add or remove calls on it throw UnsupportedOperationException.
        return userRecoveryInstructions;
    }

    /**
     * Descriptions of not activated steps.
     *
     * @return Descriptions of not activated steps.
     * @throws UnsupportedOperationException If information about not activated steps is not available.
     */
    @Nonnull
    public List<String> getNotActivatedStepsDescription() {
        if (notActivatedStepsDescription == null) {
            throw new UnsupportedOperationException(NOT_SUPPORTED_OPERATION_MSG);
        }
        return notActivatedStepsDescription;
    }
}
