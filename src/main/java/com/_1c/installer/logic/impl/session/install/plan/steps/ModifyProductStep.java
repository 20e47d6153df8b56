/*
 * Groups the child steps that modify one installed product and reports their progress and outcome
 * to the installation listener under the product's key. Each lifecycle hook calls the base class
 * hook first and then sends the matching product-modification event. Before running,
 * calculateTotalWeight gives every file copy or delete child a share of progress in proportion to
 * its bytes. Copy sizes come from the child step itself. Delete sizes are looked up in the current
 * central inventory metadata while holding the inventory lock. All children are handed the single
 * context instance this step owns.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractRecursiveStep;
import com._1c.installer.logic.impl.session.install.plan.steps.base.IStep;
import com._1c.installer.logic.impl.session.install.plan.steps.base.InstallationSuspensionRoutine;
import com._1c.installer.logic.impl.session.install.plan.steps.base.ProgressTracker;
import com._1c.installer.logic.impl.session.install.plan.steps.base.StepRollbackStatus;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.ProductModificationParams;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInventoryMeta;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.model.shared.ComponentKey;
import com.google.common.base.Preconditions;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

class ModifyProductStep extends AbstractRecursiveStep<InstallProductStep.Context> {

	private final ProductModificationParams productParams;

	/**
	 * Created once per step and returned by getInnerContext, so every call hands the base class
	 * the same context object.
	 */
	private final InstallProductStep.Context context = new InstallProductStep.Context();

	private final String productDisplayName;

	private final CentralInventory centralInventory;

	ModifyProductStep(ProductModificationParams productParams, String productDisplayName, List<IStep> steps,
			ProgressTracker progressTracker, InstallationSuspensionRoutine installationSuspensionRoutine,
			CentralInventory centralInventory) {
		super(steps, progressTracker, installationSuspensionRoutine,
				IMessagesList.Messages.modifyProductStepDescription(productDisplayName));
		this.productParams = productParams;
		this.productDisplayName = productDisplayName;
		this.centralInventory = centralInventory;
	}

	@Override
	public void beforeApply(IInstallationListener listener) {
		super.beforeApply(listener);
		listener.onProductModificationStarted(productParams.getKey());
	}

	@Override
	public void onProgressUpdated(IInstallationListener listener, double progress) {
		super.onProgressUpdated(listener, progress);
		listener.onProductModificationProgressUpdated(productParams.getKey(), progress);
	}

	@Override
	public void afterApply(IInstallationListener listener) {
		super.afterApply(listener);
		listener.onProductModificationComplete(productParams.getKey());
	}

	@Override
	public void afterApplyFailure(Throwable ex, IInstallationListener listener) {
		super.afterApplyFailure(ex, listener);
		// The error event carries three things: the apply phase text, the failure cause, and
		// whether the rollback status says rollback is possible.
		listener.onProductModificationError(productParams.getKey(), this.getApplyStatus().getPhaseDescription(),
				this.getApplyStatus().getFailureCause(), this.getRollbackStatus().isRollbackPossible());
	}

	@Override
	public void afterRollback(IInstallationListener listener) {
		super.afterRollback(listener);
		listener.onProductModificationRollback(productParams.getKey(), getRollbackStatus().getPhaseDescription());
	}

	@Override
	public void afterRollbackFailure(Throwable e, IInstallationListener listener) {
		super.afterRollbackFailure(e, listener);
		StepRollbackStatus rollbackStatus = getRollbackStatus();
		listener.onProductModificationRollbackError(productParams.getKey(),
				rollbackStatus.getPhaseDescription(),
				getRollbackStatus().getFailureCause(),
				rollbackStatus.getRecoveryInstructions());
	}

	@Override
	public boolean isIsolatedStep() {
		return true;
	}

	/**
	 * Weights copy and delete children by their share of all bytes moved, sets each one on the
	 * child, and returns their sum. For example, copy steps of 300 and 100 bytes and a delete step
	 * of 600 bytes give a total of 1000 and weights 0.3, 0.1 and 0.6, summing to 1.0. Children of
	 * any other type get no weight here and add nothing.
	 */
	@Override
	protected double calculateTotalWeight() {
		double totalWeight = 0;
		BigInteger totalCopySizeBytes = BigInteger.ZERO; // total size of files copied by child steps
		Map<CopyComponentFilesStep, BigInteger> copyStepsSizes = new HashMap<>();
		for (IStep step : steps) {
			if (step instanceof CopyComponentFilesStep) {
				CopyComponentFilesStep compStep = (CopyComponentFilesStep)step;
				copyStepsSizes.put(compStep, compStep.getSizeBytes());
				totalCopySizeBytes = totalCopySizeBytes.add(compStep.getSizeBytes());
			}
		}

		Map<DeleteComponentFilesStep, BigInteger> deleteStepsSizes = new HashMap<>();
		BigInteger totalDeleteSizeBytes = BigInteger.ZERO;
		// The current version and its metadata are read under the same lock the other steps take
		// on centralInventory.
		synchronized (centralInventory) {
			IInventoryVersion version = centralInventory.getCurrentVersion();
			// With no current inventory version this throws IllegalStateException instead of
			// computing delete sizes.
			Preconditions.checkState(version != null, "Inventory has not versions");
			IInventoryMeta meta;
			try {
				meta = version.getMetadata();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and returns weight 0 without setting any child
				// weights.
				Thread.currentThread().interrupt();
				return 0;
			}
			for (IStep step : steps) {
				if (step instanceof DeleteComponentFilesStep) {
					DeleteComponentFilesStep compStep = (DeleteComponentFilesStep)step;
					BigInteger componentSize = calcComponentFilesSize(meta, compStep.getComponentKey());
					deleteStepsSizes.put(compStep, componentSize);
					totalDeleteSizeBytes = totalDeleteSizeBytes.add(componentSize);
				}
			}
		}
		BigInteger totalBytes = totalCopySizeBytes.add(totalDeleteSizeBytes);
		// When nothing is copied or deleted the total is 0. Returning early avoids 0/0, which
		// would make every weight NaN.
		if (totalBytes.doubleValue() <= 0) {
			return 0;
		}
		for (IStep step : steps) {
			if (step instanceof DeleteComponentFilesStep) {
				DeleteComponentFilesStep compStep = (DeleteComponentFilesStep)step;
				// The lookup cannot miss, because the first loops put an entry for every copy or
				// delete child.
				double weight = deleteStepsSizes.get(compStep).doubleValue() / totalBytes.doubleValue();
				compStep.setWeight(weight);
				totalWeight += weight;
			}
			if (step instanceof CopyComponentFilesStep) {
				CopyComponentFilesStep compStep = (CopyComponentFilesStep)step;
				double weight = copyStepsSizes.get(compStep).doubleValue() / totalBytes.doubleValue();
				compStep.setWeight(weight);
				totalWeight += weight;
			}
		}
		return totalWeight;
	}

	@Nonnull
	@Override
	protected InstallProductStep.Context getInnerContext() {
		return this.context;
	}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(IMessagesList.Messages.modifyProductStep(productDisplayName));
	}

	@Override
	protected void describeApplyResult() {
		// An interrupted run gets the interrupted message even though apply returned normally.
		if (isInterrupted()) {
			setApplyStatusDescription(IMessagesList.Messages.modifyProductStepInterrupted(productDisplayName));
		} else {
			setApplyStatusDescription(IMessagesList.Messages.modifyProductStepCompleted(productDisplayName));
		}
	}

	@Override
	protected void describeApplyFailure(Throwable e) {
		// An InterruptedException failure is shown as an interruption; every other cause is shown
		// as a failure.
		if (e instanceof InterruptedException) {
			setApplyStatusDescription(IMessagesList.Messages.modifyProductStepInterrupted(productDisplayName));
		} else {
			setApplyStatusDescription(IMessagesList.Messages.modifyProductStepFailed(productDisplayName));
		}
	}

	@Override
	protected void describeRollback() {
		// Each rollback message is the apply phase text followed by a generic recursive-step
		// rollback suffix.
		setRollbackStatusDescription(
				this.getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.recursiveStepRollback());
	}

	@Override
	protected void describeRollbackResult() {
		setRollbackStatusDescription(
				this.getApplyStatus().getPhaseDescription() + " " + IMessagesList.Messages.recursiveStepRolledback());
	}

	@Override
	protected void describeRollbackFailure(Throwable e) {
		setRollbackStatusDescription(
				this.getApplyStatus().getPhaseDescription() + " "
						+ IMessagesList.Messages.recursiveStepRollbackFailed());
	}

	/**
	 * Uses the first inventory component whose key equals componentKey and takes its size in
	 * bytes. A component missing from the metadata counts as zero bytes, so its delete step gets
	 * weight 0.
	 */
	private BigInteger calcComponentFilesSize(IInventoryMeta meta, ComponentKey componentKey) {
		logger.trace("Calc component size for component {}", componentKey);
		Optional<IComponent> info = meta.componentsStream()
				.filter(componentInfo -> componentInfo.getKey().equals(componentKey))
				.findFirst();
		return info.map(c -> c.getSize().toBytes()).orElse(BigInteger.ZERO);
	}
}
