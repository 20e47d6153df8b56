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
 * 설치 단계의 롤백 상태를 나타내는 클래스입니다.
 * <p>
 * 생성자는 패키지 공개 범위입니다.
 */
@Immutable
public final class StepRollbackStatus {
    /**
     * 설치 단계 설명
     */
    private final String stepDescription;

    /**
     * 롤백 단계
     */
    private final ActivityPhase phase;

    /**
     * 롤백 단계 설명
     */
    private final String phaseDescription;

    /**
     * 롤백이 가능한지 여부
     */
    private final boolean rollbackPossible;

    /**
     * 실패 원인 예외 객체
     */
    @Nullable
    private final Throwable failureCause;

    /**
     * 사용자를 위한 사후 복구 작업 지침 목록
     */
    @Nonnull
    private final List<String> recoveryInstructions;

    /**
     * 생성자.
     *
     * @param stepDescription      설치 단계 설명
     * @param phase                롤백 단계
     * @param phaseDescription     롤백 단계 설명
     * @param rollbackPossible     롤백 가능 여부
     * @param failureCause         실패 원인 또는 {@code null}
     * @param recoveryInstructions 사용자를 위한 사후 복구 작업 지침 목록 또는 {@code null}
     */
    StepRollbackStatus(final String stepDescription, final ActivityPhase phase, final String phaseDescription,
                       final boolean rollbackPossible, @Nullable final Throwable failureCause,
                       @Nullable final List<String> recoveryInstructions) {
        Preconditions.checkArgument(Strings.emptyToNull(stepDescription) != null,
                "stepDescription must be not null and not empty.");
        Preconditions.checkArgument(phase != null, "phase must be not null and not empty.");
        Preconditions.checkArgument(Strings.emptyToNull(phaseDescription) != null,
                "phaseDescription must be not null and not empty.");
        this.stepDescription = stepDescription;
        this.phase = phase;
        this.phaseDescription = phaseDescription;
        this.rollbackPossible = rollbackPossible;
        this.failureCause = failureCause;
        this.recoveryInstructions = recoveryInstructions != null ? Collections.unmodifiableList(
                new ArrayList<>(recoveryInstructions)) : Collections.emptyList();
    }

    /**
     * 설치 단계 설명을 반환합니다.
     *
     * @return 설치 단계 설명, {@code null}이 아님
     */
    @Nonnull
    public String getStepDescription() {
        return stepDescription;
    }

    /**
     * 롤백 단계를 반환합니다.
     *
     * @return 롤백 단계를 나타내는 {@code ActivityPhase}, {@code null}이 아님
     */
    @Nonnull
    public ActivityPhase getPhase() {
        return phase;
    }

    /**
     * 롤백 단계에 대한 설명을 반환합니다.
     *
     * @return {@code ActivityPhase}에 대한 설명, {@code null}이 아님
     */
    @Nonnull
    public String getPhaseDescription() {
        return phaseDescription;
    }

    /**
     * 롤백 진행이 가능한지를 반환합니다.
     *
     * @return 롤백이 가능하면 {@code true}, 그렇지 않으면 {@code false}
     */
    public boolean isRollbackPossible() {
        return rollbackPossible;
    }

    /**
     * 실패의 원인을 나타내는 예외 객체를 반환합니다.
     *
     * @return 실패의 원인을 나타내는 예외 객체 또는 {@code null}
     */
    @Nullable
    public Throwable getFailureCause() {
        return failureCause;
    }

    /**
     * 사용자가 수동으로 사후 복구 작업을 수행하기 위한 지침 목록을 제공합니다.
     *
     * @return 복구 작업 지침 목록, {@code null}이 아님
     */
    @Nonnull
    public List<String> getRecoveryInstructions() {
        return recoveryInstructions;
    }
}
