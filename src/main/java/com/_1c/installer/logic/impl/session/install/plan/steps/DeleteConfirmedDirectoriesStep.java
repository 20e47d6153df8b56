/*
 * Deletes every directory the user confirmed for removal in the installation request and logs each
 * deletion. It does not touch the inventory and reports itself as not important for the user. Any
 * IOException stops the loop and is rethrown unchecked, so directories after the failing one are
 * left in place.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.chassis.gears.io.FileUtil;
import static com._1c.installer.logic.impl.session.install.plan.steps.IMessagesList.Messages;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.InstallationActionRequest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delete directories confirmed for deletion in the request.
 */
class DeleteConfirmedDirectoriesStep extends AbstractStep {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private final InstallationActionRequest request;

	DeleteConfirmedDirectoriesStep(InstallationActionRequest request) {
		super(Messages.deleteConfirmedDirectoriesStepDescription(), false);
		this.request = request;
	}

	@Override
	public boolean isImportantForUser() {

		return false;
	}

	@Override
	protected void describeApply() {
		setApplyStatusDescription(Messages.deleteConfirmedDirectoriesStepStarted());
	}

	@Override
	protected void describeApplyResult() {
		// The result text reuses the step description message, not a separate completion message.
		setApplyStatusDescription(Messages.deleteConfirmedDirectoriesStepDescription());
	}

	@Override
	protected void describeApplyFailure(Throwable e) {
		setApplyStatusDescription(Messages.deleteConfirmedDirectoriesStepFailure());
	}

	@Override
	protected void doApply(IInstallationListener listener) {
		try {
			// An empty list returns before anything is logged, so the confirmation message appears
			// only when something will be deleted.
			if (request.getConfirmedDirectoriesToDelete().isEmpty()) {
				return;
			}
			logger.info(Messages.directoryRemovalConfirmed());
			for (Path p : request.getConfirmedDirectoriesToDelete()) {
				// short retry timeouts
				FileUtil.delete(p, 50, 50L, TimeUnit.MILLISECONDS);
				logger.info(Messages.directoryDeleted(p));
			}
		} catch (IOException ex) {
			// Wrapping keeps doApply free of checked exceptions, and the IOException is kept as
			// the cause.
			throw new UncheckedIOException(Messages.ioException(), ex);
		}
	}
}
