/*
 * Deletes leftover singleton files of older component versions, then prunes empty directories
 * under each component's folder. The files come from the old-singleton-files map in the inherited
 * InstallProductStep context. For each component key in the map, every listed path is deleted with
 * short retries, and any IOException aborts the step unchecked. The products home is resolved from
 * the request through InventoryState, and FileOperations then walks the component directory,
 * removing empty directories and logging each outcome.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.chassis.gears.io.FileUtil;
import com._1c.installer.logic.impl.session.gate.host.FileOperations;
import com._1c.installer.logic.impl.session.gate.inventory.InventoryState;
import static com._1c.installer.logic.impl.session.install.plan.steps.IMessagesList.Messages;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractContextAwareStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.InstallationActionRequest;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ComponentKey;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delete belated old singleton files.
 */
class DeleteOldSingletonFilesStep extends AbstractContextAwareStep<InstallProductStep.Context> {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private final InventoryState inventoryState;

	private final FileOperations operations;

	private final InstallationActionRequest request;

	private final String productName;

	DeleteOldSingletonFilesStep(InventoryState inventoryState, FileOperations operations,
										  InstallationActionRequest request, String productName) {
		super(Messages.deleteOldSingletonFilesStepDescription(productName), false);
		this.inventoryState = inventoryState;
		this.operations = operations;
		this.request = request;
		this.productName = productName;
	}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(Messages.deleteOldSingletonFilesStep(productName));
	}

	@Override
	protected void describeApplyResult() {
		setApplyStatusDescription(Messages.deleteOldSingletonFilesStepCompleted(productName));
	}

	@Override
	protected void describeApplyFailure(Throwable e) {
		setApplyStatusDescription(Messages.deleteOldSingletonFilesStepFailed(productName));
	}

	@Override
	protected void doApply(IInstallationListener listener) {
		// An empty map returns at once, which skips the products-home lookup as well.
		if (context.getOldSingletonFilesMap().isEmpty()) {
			return;
		}
		for (Map.Entry<ComponentKey, Set<Path>> entry : context.getOldSingletonFilesMap().entrySet()) {

			for (Path path : entry.getValue()) {
				try {
					// Uses the same retry arguments as DeleteConfirmedDirectoriesStep.
					FileUtil.delete(path, 50, 50L, TimeUnit.MILLISECONDS);
				} catch (IOException e) {
					throw new UncheckedIOException(Messages.ioException(), e);
				}
			}
			// Resolved inside the loop, once for each component key in the map.
			Path productsHome = inventoryState.determineProductsHome(request);
			Path componentDir = InstalledFilesLayout.getComponentDir(productsHome, entry.getKey());
			// Deleting files can leave empty folders behind; the callbacks only log, at debug
			// level for deleted or still non-empty directories and as a warning with the exception
			// for directories that cannot be removed.
			operations.deleteEmptyDirectories(
					componentDir,
					f -> logger.debug("Directory deleted: {}", f),
					(f, exception) -> logger.warn(Messages.cannotDeleteDirectory(f.toString()), exception),
					f -> logger.debug("Directory contains files: {}", f));
		}
	}
}
