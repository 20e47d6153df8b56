/*
 * Removes a component's installed files from disk when the previous central inventory version has
 * the component and the current version does not. All inventory reads and the deletion itself run
 * while holding the CentralInventory monitor, so both versions and their metadata are read
 * together. The component is looked up by key in the previous version's localized metadata, a
 * status update goes to the listener, and the component directory is passed to DeleteFilesAction
 * with the step's remaining weight and an optional tracker. The weight set through setWeight is
 * reduced by what the action returns, then clamped at zero.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import static com._1c.installer.logic.impl.session.install.plan.steps.IMessagesList.Messages;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.DeleteFilesAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.impl.session.install.plan.steps.base.ProgressTracker;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInventoryMeta;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Installation step. Delete files of component if it's uninstalled.
 */
class DeleteComponentFilesStep extends AbstractStep {

	private final CentralInventory centralInventory;
	private final ProductKey productKey;
	private final ComponentKey componentKey;
	private final Locale locale;
	private final DeleteFilesAction action;
	// NB - progress tracker is nullable
	private final ProgressTracker progressTracker;
	private final String productName;
	private final String componentName;

	/**
	 * Progress weight budget for this step; it is zero until setWeight is called and shrinks by
	 * the amount the delete action reports after apply.
	 */
	private double weight;

	DeleteComponentFilesStep(
			CentralInventory centralInventory, Locale locale, DeleteFilesAction action, ProductKey productKey,
			ComponentKey componentKey, @Nullable ProgressTracker progressTracker, String productName, String componentName) {
				super(Messages.deleteComponentFilesStepDescription(productName, componentName), false);
				this.centralInventory = centralInventory;
				this.locale = locale;
		this.action = action;
				this.productKey = productKey;
				this.componentKey = componentKey;
		this.progressTracker = progressTracker;
		this.productName = productName;
		this.componentName = componentName;
			}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(Messages.deleteComponentFilesStep(productName, componentName));
	}

	@Override
	protected void describeApplyResult() {
		setApplyStatusDescription(Messages.deleteComponentFilesStepCompleted(productName, componentName));
	}

	@Override
	protected void describeApplyFailure(Throwable e) {
		setApplyStatusDescription(Messages.deleteComponentFilesStepFailed(productName, componentName));
	}

	@Override
	public void doApply(IInstallationListener listener) {
		synchronized (centralInventory) {
			IInventoryVersion currentVersion = centralInventory.getCurrentVersion();
			// A null current version fails the step with IllegalStateException instead of deleting
			// anything.
			Preconditions.checkState(currentVersion != null, "There is no current inventory version - no files to delete");

			IInventoryMeta meta = currentVersion.getMetadataUninterruptibly();
			Path productsHome = meta.getProductsHome();

			IInventoryVersion oldInventoryVersion = centralInventory.getPreviousVersion();
			// With no previous version there is nothing to compare against, so the step does
			// nothing.
			if (oldInventoryVersion != null) {
				// component existed in the previous version
				if (oldInventoryVersion.getMetadataUninterruptibly().componentExists(componentKey)
						// component is fully uninstalled - we must do something
						&& !currentVersion.getMetadataUninterruptibly().componentExists(componentKey)) {
					// The locale's language code picks the localized metadata and display name,
					// e.g. "ru" for a Russian locale.
					String lang = locale.getLanguage();
					// fetch component from previous metadata
					Optional<IComponent> oldComponentOpt = oldInventoryVersion
							.getMetadataUninterruptibly(lang)
							.componentsStream()
							.filter(c -> c.getKey().equals(componentKey))
							.findAny();

					// The key already passed componentExists on the previous version, so a miss
					// here means the localized metadata disagrees with it and the step fails.
					Preconditions.checkState(oldComponentOpt.isPresent(), "There is no component in old version, %s", componentKey);

					IComponent component = oldComponentOpt.get();
					String componentDisplayName = component.getName(lang);
					listener.onProductUninstallationStatusUpdated(productKey, Messages.deletingComponentFiles(componentDisplayName));

					// The directory is built from the products home of the current metadata, not
					// the previous version's.
					Path rootDir = InstalledFilesLayout.getComponentDir(productsHome, componentKey);
					// Worked example: a weight of 10 and an action returning 4 leaves 6; a return
					// of 12 gives -2, which the next line clamps to 0, so a completed apply leaves
					// no negative weight.
					weight -= action.apply(oldInventoryVersion, component, rootDir, weight, progressTracker);
					weight = (weight >= 0) ? weight : 0;
				}
			}
		}
	}

	@Override
	public double getWeight() {
		return weight;
	}

	/**
	 * Needs to be called before apply for the delete action to receive a non-zero weight budget.
	 */
	void setWeight(double weight) {
		this.weight = weight;
	}

	ComponentKey getComponentKey() {
		return componentKey;
	}
}
