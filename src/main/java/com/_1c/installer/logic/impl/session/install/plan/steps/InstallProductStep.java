/*
 * Wraps one product's installation as a recursive step over its component substeps, supplying
 * product-specific status texts and listener events keyed by the product key. The base class runs
 * the substeps. The single Context returned by getInnerContext is the shared record of the
 * component keys planned for removal or install, the keys that got installed, and the old
 * singleton files saved per component. Each listener hook calls the base implementation first and
 * then reports the matching product-level event. Rollback texts are the apply phase description
 * followed by a rollback suffix.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractRecursiveStep;
import com._1c.installer.logic.impl.session.install.plan.steps.base.IStep;
import com._1c.installer.logic.impl.session.install.plan.steps.base.InstallationSuspensionRoutine;
import com._1c.installer.logic.impl.session.install.plan.steps.base.ProgressTracker;
import com._1c.installer.logic.impl.session.install.plan.steps.base.StepRollbackStatus;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.ProductInstallationParams;
import com._1c.packaging.model.shared.ComponentKey;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Явно моделирует установку (Install) продукта, состоящую из вложенных шагов установки его компонентов.
 */
class InstallProductStep extends AbstractRecursiveStep<InstallProductStep.Context> {
	private final ProductInstallationParams productParams;
	/**
	 * Created once per step and handed out by getInnerContext on every call, so whatever one
	 * substep records here is visible to the substeps that run after it.
	 */
	private final Context context = new Context();
	private final String productDisplayName;

	InstallProductStep(ProductInstallationParams productParams, String productDisplayName,
			List<IStep> substeps, ProgressTracker progressTracker,
			InstallationSuspensionRoutine installationSuspensionRoutine) {
		super(substeps, progressTracker, installationSuspensionRoutine,
				IMessagesList.Messages.installProductStepDescription(productDisplayName));
		this.productParams = productParams;
		this.productDisplayName = productDisplayName;
	}

	@Nonnull
	@Override
	protected InstallProductStep.Context getInnerContext() {
		return context;
	}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(IMessagesList.Messages.installProductStep(productDisplayName));
	}

	@Override
	protected void describeApplyResult() {
		// isInterrupted comes from the base class; a run that ended on interruption is reported as
		// interrupted rather than completed.
		if (isInterrupted()) {
			setApplyStatusDescription(IMessagesList.Messages.installProductStepInterrupted(productDisplayName));
		} else {
			setApplyStatusDescription(IMessagesList.Messages.installProductStepCompleted(productDisplayName));
		}
	}

	@Override
	protected void describeApplyFailure(Throwable e) {
		// An InterruptedException is shown as an interruption; every other throwable is shown as a
		// failure.
		if (e instanceof InterruptedException) {
			setApplyStatusDescription(IMessagesList.Messages.installProductStepInterrupted(productDisplayName));
		} else {
			setApplyStatusDescription(IMessagesList.Messages.installProductStepFailed(productDisplayName));
		}
	}

	@Override
	protected void describeRollback() {
		// Rollback texts reuse the current apply phase description, so the user sees which product
		// phase is being reverted, with a fixed rollback suffix appended.
		setRollbackStatusDescription(
				getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.recursiveStepRollback());
	}

	@Override
	protected void describeRollbackResult() {
		setRollbackStatusDescription(
				getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.recursiveStepRolledback());
	}

	@Override
	protected void describeRollbackFailure(Throwable e) {
		setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " "
				+ IMessagesList.Messages.recursiveStepRollbackFailed());
	}

	@Override
	public void beforeApply(IInstallationListener listener) {
		super.beforeApply(listener);
		listener.onProductInstallationStarted(productParams.getKey());
	}

	@Override
	public void onProgressUpdated(IInstallationListener listener, double progress) {
		super.onProgressUpdated(listener, progress);
		listener.onProductInstallationProgressUpdated(productParams.getKey(), progress);
	}

	@Override
	public void afterApply(IInstallationListener listener) {
		super.afterApply(listener);
		listener.onProductInstallationComplete(productParams.getKey());
	}

	@Override
	public void afterApplyFailure(Throwable ex, IInstallationListener listener) {
		super.afterApplyFailure(ex, listener);
		// The phase description, failure cause and rollback possibility are read after the base
		// call has run, and the listener receives them together with the product key.
		listener.onProductInstallationError(productParams.getKey(),
				getApplyStatus().getPhaseDescription(),
				getApplyStatus().getFailureCause(),
				getRollbackStatus().isRollbackPossible());
	}

	@Override
	public void afterRollback(IInstallationListener listener) {
		super.afterRollback(listener);
		listener.onProductInstallationRollback(productParams.getKey(), getRollbackStatus().getPhaseDescription());
	}

	@Override
	public void afterRollbackFailure(Throwable e, IInstallationListener listener) {
		super.afterRollbackFailure(e, listener);
		// The rollback status is read into a local once; the failure cause is fetched again
		// through getRollbackStatus.
		StepRollbackStatus rollbackStatus = getRollbackStatus();

		listener.onProductInstallationRollbackError(productParams.getKey(),
				rollbackStatus.getPhaseDescription(),
				getRollbackStatus().getFailureCause(),
				rollbackStatus.getRecoveryInstructions());
	}

	@Override
	public boolean isIsolatedStep() {
		return true;
	}

	/**
	 * Контекст шага.
	 */
	static final class Context {
		/**
		 * planToRemove and planToInstall keep these two sets disjoint: a key already in one set is
		 * rejected with IllegalArgumentException when offered to the other.
		 */
		private final Set<ComponentKey> plannedToRemove = new HashSet<>();
		private final Set<ComponentKey> plannedToInstall = new HashSet<>();
		/**
		 * markInstalled keeps this set a subset of plannedToInstall.
		 */
		private final Set<ComponentKey> newlyInstalled = new HashSet<>();
		/**
		 * Maps a component key to its old SINGLETON files as passed to addOldSingletonFiles.
		 */
		private final Map<ComponentKey, Set<Path>> oldSingletonFilesMap = new HashMap<>();

		void planToRemove(ComponentKey componentKey) {
			Preconditions.checkArgument(componentKey != null, "componentKey must not be null");
			Preconditions.checkArgument(!plannedToInstall.contains(componentKey),
					"component %s is planned to install", componentKey);
			// Adding the same key twice is harmless because the set ignores duplicates.
			plannedToRemove.add(componentKey);
		}

		void planToInstall(ComponentKey componentKey) {
			Preconditions.checkArgument(componentKey != null, "componentKey must not be null");
			Preconditions.checkArgument(!plannedToRemove.contains(componentKey),
					"component %s is planned to remove", componentKey);
			plannedToInstall.add(componentKey);
		}

		void markInstalled(ComponentKey componentKey) {
			Preconditions.checkArgument(componentKey != null, "componentKey must not be null");
			// A key must be planned for install before it can be marked installed; otherwise
			// IllegalArgumentException.
			Preconditions.checkArgument(plannedToInstall.contains(componentKey),
					"component %s was not planned to install", componentKey);
			newlyInstalled.add(componentKey);
		}

		boolean hasPlannedToRemove(String id) {
			// Matches by id alone, ignoring version and architecture, so a planned removal of id
			// "x" at 1.0 makes hasPlannedToRemove("x") true while "x" 2.0 is being installed. Each
			// call scans the whole set.
			return plannedToRemove.stream().anyMatch(o -> o.getId().equals(id));
		}

		boolean isPlannedToInstall(ComponentKey componentKey) {
			return plannedToInstall.contains(componentKey);
		}

		boolean isNewlyInstalled(ComponentKey componentKey) {
			return newlyInstalled.contains(componentKey);
		}

		/**
		 * Сохранить для последующего использования список старых файлов компонента с типом включения SINGLETON.
		 *
		 * @param componentKey ключ компонента
		 * @param oldSingletonFiles список файлов для удаления
		 */
		void addOldSingletonFiles(ComponentKey componentKey, Set<Path> oldSingletonFiles) {
			Preconditions.checkArgument(componentKey != null, "componentKey must be not null");
			Preconditions.checkArgument(oldSingletonFiles != null, "oldSingletonFiles must be not null");
			// A later call for the same key replaces the earlier set; the given set is stored by
			// reference.
			oldSingletonFilesMap.put(componentKey, oldSingletonFiles);
		}

		Map<ComponentKey, Set<Path>> getOldSingletonFilesMap() {
			// Returns the live map, not a copy, so callers can change the context's contents
			// through it.
			return oldSingletonFilesMap;
		}

	}
}
