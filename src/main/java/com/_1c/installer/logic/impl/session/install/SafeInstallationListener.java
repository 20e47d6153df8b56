/*
 * Forwards each IInstallationListener callback it overrides to a delegate listener, but never
 * calls the delegate directly: every override wraps the call and its arguments in a Runnable and
 * passes it to safe, which hands it to the executor. The executor therefore decides the thread,
 * timing and order in which the delegate sees events, and what happens to an exception the
 * delegate throws. With an inline executor, calls run synchronously on the caller's thread; with a
 * single-thread executor, they run later in submission order. Both collaborators are fixed at
 * construction and must be non-null.
 */
package com._1c.installer.logic.impl.session.install;

import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.IPreconditionFailure;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

/**
 * Wraps calls of delegate through the given executor.
 */
class SafeInstallationListener implements IInstallationListener {

	/**
	 * The listener that finally receives each callback; this class never invokes it on the
	 * caller's thread unless the executor runs jobs inline.
	 */
	private final IInstallationListener delegate;
	/**
	 * Decides where, when and in what order forwarded callbacks run; delivery order matches call
	 * order only if the executor preserves submission order.
	 */
	private final Executor executor;

	SafeInstallationListener(final IInstallationListener delegate, final Executor executor) {
		// checkArgument throws IllegalArgumentException, not NullPointerException, so a null
		// delegate or executor fails at construction instead of at the first callback.
		Preconditions.checkArgument(delegate != null, "delegate must not be null");
		Preconditions.checkArgument(executor != null, "executor must not be null");

		this.delegate = delegate;
		this.executor = executor;
	}

	@Override
	public void onPreconditionsFailed(final IPreconditionFailure preconditionFailure) {
		// The lambda captures preconditionFailure by reference; the delegate sees the object as it
		// is when the executor runs the job.
		safe(() -> delegate.onPreconditionsFailed(preconditionFailure));
	}

	@Override
	public void onInstallationStarted() {
		// A method reference on the final delegate field is enough because there are no arguments
		// to capture.
		safe(delegate::onInstallationStarted);
	}

	@Override
	public void onInstallationCancellationForbidden() {
		safe(delegate::onInstallationCancellationForbidden);
	}

	@Override
	public void onProductInstallationStarted(final ProductKey productKey) {
		safe(() -> delegate.onProductInstallationStarted(productKey));
	}

	@Override
	public void onProductInstallationStatusUpdated(final ProductKey productKey, final String statusDescription) {
		safe(() -> delegate.onProductInstallationStatusUpdated(productKey, statusDescription));
	}

	@Override
	public void onProductInstallationProgressUpdated(final ProductKey productKey, final double progress) {
		// progress is a primitive, so its value is fixed when the Runnable is created, even if
		// delivery is delayed.
		safe(() -> delegate.onProductInstallationProgressUpdated(productKey, progress));
	}

	@Override
	public void onProductInstallationComplete(final ProductKey productKey) {
		safe(() -> delegate.onProductInstallationComplete(productKey));
	}

	@Override
	public void onProductInstallationError(ProductKey productKey, String errorMessage, @Nullable Throwable reason,
										   boolean previousInstallationRestored) {
		// reason may be null and is forwarded unchanged, so the delegate must accept null for it.
		safe(() -> delegate.onProductInstallationError(productKey, errorMessage, reason, previousInstallationRestored));
	}

	@Override
	public void onProductModificationStarted(final ProductKey productKey) {
		safe(() -> delegate.onProductModificationStarted(productKey));
	}

	@Override
	public void onProductModificationStatusUpdated(final ProductKey productKey, final String statusDescription) {
		safe(() -> delegate.onProductModificationStatusUpdated(productKey, statusDescription));
	}

	@Override
	public void onProductModificationProgressUpdated(final ProductKey productKey, final double progress) {
		safe(() -> delegate.onProductModificationProgressUpdated(productKey, progress));
	}

	@Override
	public void onProductModificationComplete(final ProductKey productKey) {
		safe(() -> delegate.onProductModificationComplete(productKey));
	}

	@Override
	public void onProductModificationError(ProductKey productKey, String errorMessage, @Nullable Throwable reason,
										   boolean previousInstallationRestored) {
		safe(() -> delegate.onProductModificationError(productKey, errorMessage, reason, previousInstallationRestored));
	}

	@Override
	public void onInstallationError(final String failureTitle,
									final List<String> completedSteps,
									final List<String> rolledBackSteps,
									@Nullable final String currentOperationTitle,
									@Nullable final String rollbackCurrentOperationTitle,
									final List<String> recoveryInstructions,
									final List<String> inapplicableSteps,
									final Throwable reason
	) {
		// The lists are not copied here: if the caller changes them after this call and the
		// executor runs the job later, the delegate sees the changed contents.
		safe(() -> delegate.onInstallationError(failureTitle,
				completedSteps,
				rolledBackSteps,
				currentOperationTitle,
				rollbackCurrentOperationTitle,
				recoveryInstructions,
				inapplicableSteps,
				reason));
	}

	@Override
	public void onInstallationErrorRolledBack(final String failureTitle,
											  final List<String> completedSteps,
											  final List<String> rolledBackSteps,
											  @Nullable final String currentOperationTitle,
											  @Nullable final String rollbackCurrentOperationTitle,
											  final List<String> recoveryInstructions,
											  final List<String> inapplicableSteps,
											  final Throwable reason) {
		// Same forwarding as onInstallationError, with the same uncopied arguments, only to a
		// different delegate method.
		safe(() -> delegate.onInstallationErrorRolledBack(failureTitle,
				completedSteps,
				rolledBackSteps,
				currentOperationTitle,
				rollbackCurrentOperationTitle,
				recoveryInstructions,
				inapplicableSteps,
				reason));
	}

	@Override
	public void onProductUninstallationStarted(final ProductKey productKey) {
		safe(() -> delegate.onProductUninstallationStarted(productKey));
	}

	@Override
	public void onProductUninstallationStatusUpdated(final ProductKey productKey, final String statusDescription) {
		safe(() -> delegate.onProductUninstallationStatusUpdated(productKey, statusDescription));
	}

	@Override
	public void onProductUninstallationProgressUpdated(final ProductKey productKey, final double progress) {
		safe(() -> delegate.onProductUninstallationProgressUpdated(productKey, progress));
	}

	@Override
	public void onProductUninstallationComplete(final ProductKey productKey) {
		safe(() -> delegate.onProductUninstallationComplete(productKey));
	}

	@Override
	public void onProductUninstallationError(
			ProductKey productKey,
			String errorMessage, @Nullable Throwable reason,
			boolean rollbackNeeded
	) {
		safe(() -> delegate.onProductUninstallationError(productKey, errorMessage, reason, rollbackNeeded));
	}

	@Override
	public void onInstallationComplete() {
		safe(delegate::onInstallationComplete);
	}

	@Override
	public void onProductInstallationRollback(
			ProductKey productKey,
			String stateRegressionTitle
	) {
		safe(() -> delegate.onProductInstallationRollback(productKey, stateRegressionTitle));
	}

	@Override
	public void onProductInstallationRollbackError(
			ProductKey productKey,
			String message,
			@Nullable Throwable reason,
			List<String> recoveryInstructions
	) {
		// The nullable reason and the recovery instruction list are forwarded as received, with
		// the list shared rather than copied.
		safe(() ->
				delegate.onProductInstallationRollbackError(
						productKey,
						message,
						reason,
						recoveryInstructions));
	}

	@Override
	public void onProductUninstallationRollback(
			ProductKey productKey,
			String stateRegressionTitle
	) {
		safe(() -> delegate.onProductUninstallationRollback(productKey, stateRegressionTitle));
	}

	@Override
	public void onProductUninstallationRollbackError(
			ProductKey productKey,
			String message,
			@Nullable Throwable reason,
			List<String> recoveryInstructions
	) {
		safe(() ->
				delegate.onProductUninstallationRollbackError(
						productKey,
						message,
						reason,
						recoveryInstructions));
	}

	@Override
	public void onProductModificationRollback(
			ProductKey productKey,
			String stateRegressionTitle
	) {
		safe(() -> delegate.onProductModificationRollback(productKey, stateRegressionTitle));
	}

	@Override
	public void onProductModificationRollbackError(
			ProductKey productKey,
			String message,
			@Nullable Throwable reason,
			List<String> recoveryInstructions
	) {
		safe(() ->
				delegate.onProductModificationRollbackError(
						productKey,
						message,
						reason,
						recoveryInstructions));
	}

	@Override
	public void onInstallationPartialComplete(
			List<String> completedSteps,
			List<String> failedSteps,
			List<String> recoveryInstructions,
			List<String> inapplicableSteps
	) {
		// All four lists are passed through by reference, in the same order they were received.
		safe(() -> delegate.onInstallationPartialComplete(completedSteps, failedSteps, recoveryInstructions, inapplicableSteps));
	}

	@Override
	public void onCancellationRequested() {
		safe(delegate::onCancellationRequested);
	}

	@Override
	public void onCancellationPlanned(String processedOperationStepTitle) {
		safe(() -> delegate.onCancellationPlanned(processedOperationStepTitle));
	}

	@Override
	public void onCancellationStarted(
			List<String> completedSteps,
			List<String> failedSteps,
			String currentOperation,
			List<String> inapplicableSteps
	) {
		// currentOperation is not marked @Nullable, so under the package default it is expected to
		// be non-null.
		safe(() ->
			delegate.onCancellationStarted(
				completedSteps,
				failedSteps,
				currentOperation,
				inapplicableSteps
		));
	}

	@Override
	public void onCancellationNotNecessary(
			List<String> completedSteps,
			List<String> failedSteps,
			List<String> inapplicableSteps
	) {
		safe(() ->
				delegate.onCancellationNotNecessary(
						completedSteps,
						failedSteps,
						inapplicableSteps));
	}

	@Override
	public void onCancellationComplete(
			List<String> completedSteps,
			List<String> rolledBackSteps,
			@Nullable String currentOperationTitle,
			@Nullable String rollbackCurrentOperationTitle,
			List<String> inapplicableSteps
	) {
		// Both titles may be null and are passed to the delegate unchecked.
		safe(() ->
			delegate.onCancellationComplete(
					completedSteps,
					rolledBackSteps,
					currentOperationTitle,
					rollbackCurrentOperationTitle,
					inapplicableSteps
			));
	}

	@Override
	public void onCancellationError(
			String failureTitle,
			List<String> completedSteps,
			List<String> rolledBackSteps,
			@Nullable String currentOperationTitle,
			@Nullable String rollbackCurrentOperationTitle,
			List<String> recoveryInstructions,
			List<String> inapplicableSteps,
			Throwable reason
	) {
		// Forwarded like onInstallationError; reason is not @Nullable here, so it falls under the
		// package non-null default.
		safe(() ->
			delegate.onCancellationError(
					failureTitle,
					completedSteps,
					rolledBackSteps,
					currentOperationTitle,
					rollbackCurrentOperationTitle,
					recoveryInstructions,
					inapplicableSteps,
					reason
			));
	}

	@Override
	public void onNoCancellation() {
		// Like the other callbacks, this returns as soon as the job is handed to the executor,
		// unless the executor runs it inline.
		safe(delegate::onNoCancellation);
	}

	/**
	 * The only point where the delegate is reached. Executor.execute may throw
	 * RejectedExecutionException, which then reaches the caller of the callback. An exception
	 * thrown by the delegate inside the job is handled by the executor; on an inline executor, it
	 * propagates to the caller.
	 */
	private void safe(final Runnable job) {
		executor.execute(job);
	}
}
