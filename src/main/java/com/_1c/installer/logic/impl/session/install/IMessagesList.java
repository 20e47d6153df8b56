/*
 * Supplies the user-facing texts of the installation session as methods of one localizable
 * interface: each method returns a message whose English default is the string in its
 * DefaultString annotation. Methods that take an argument have a matching {0} placeholder in that
 * text. Callers reach the texts through the shared Messages instance rather than implementing the
 * interface.
 */
package com._1c.installer.logic.impl.session.install;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

/**
 * Marks the interface so LocalizableFactory can build an implementation of its methods for the
 * Messages field.
 */
@Localizable
public interface IMessagesList {

	@DefaultString ("Unexpected exception.")
	String unexpectedException();

	@DefaultString ("Installation is cancelled.")
	String installationInterrupted();

	@DefaultString ("Failed to await installation action completion.")
	String failedToAwaitStepCompletion();

	@DefaultString ("Bad installation plan (empty).")
	String badInstallationPlan();

	/**
	 * The one argument is the action name placed at {0}; the installation and uninstallation
	 * variants differ only in their leading word.
	 */
	@DefaultString ("Installation failed so as rollback of action \"{0}\".")
	String installationRollbackFailure(String actionName);

	@DefaultString ("Uninstallation failed so as rollback of action \"{0}\".")
	String uninstallationRollbackFailure(String actionName);

	@DefaultString ("Action \"{0}\" can not be rolled back.")
	String notCancellableStepFound(String actionName);

	@DefaultString ("Installation failed. Action \"{0}\" can not be rolled back.")
	String installationFailedOnNotCancellableStep(String actionName);

	/**
	 * Shares its default text with uninstallationFailedOnNotCancellableStepNoDetails and
	 * uninstallationError, yet each is its own entry, so a translation can tell them apart.
	 */
	@DefaultString ("Uninstallation failed.")
	String uninstallationFailedOnNotCancellableStep();

	/**
	 * Same default text as installationError, but kept as a separate entry.
	 */
	@DefaultString ("Installation failed.")
	String installationFailedOnNotCancellableStepNoDetails();

	@DefaultString ("Uninstallation failed.")
	String uninstallationFailedOnNotCancellableStepNoDetails();

	@DefaultString ("Unexpected installation action state.")
	String wrongInstallationActionState();

	@DefaultString ("Installation failed. Rollback of action \"{0}\" has been interrupted.")
	String installationRollbackInterrupted(String actionName);

	@DefaultString ("Uninstallation failed. Rollback of action \"{0}\" has been interrupted.")
	String uninstallationRollbackInterrupted(String actionName);

	/**
	 * The text states the rule that installation actions must not throw InterruptedException.
	 */
	@DefaultString ("Developer error: installation actions must not generate InterruptedExceptions.")
	String ieIsNotExpected();

	@DefaultString ("Installation failed. Performed an automatic rollback of action \"{0}\".")
	String installationRollbackPerformed(String actionName);

	@DefaultString ("Uninstallation failed. Performed an automatic rollback of action \"{0}\".")
	String uninstallationRollbackPerformed(String actionName);

	/**
	 * Unlike installationRollbackPerformed, this text begins with "Installation failure" rather
	 * than "Installation failed"; both take the action name.
	 */
	@DefaultString ("Installation failure. Performed an automatic rollback of action \"{0}\".")
	String rollbackPerformed(String actionName);

	@DefaultString ("Failed to create installation plan. Nothing has changed.")
	String installationPlanCreationFailure();

	@DefaultString ("1C:Enterprise Installer operation had been cancelled before it started.")
	String installationCancelledBeforeStart();

	@DefaultString ("1C:Enterprise Installer has received the cancellation request.")
	String installationCancellationRequested();

	@DefaultString ("Installation cancellation started.")
	String installationCancellationStarted();

	@DefaultString ("Uninstallation cancellation started.")
	String uninstallationCancellationStarted();

	@DefaultString ("1C:Enterprise Installer has received the cancellation request during an uninterruptible step processing.")
	String installationCancellationRequestedOnUninterruptibleStep();

	@DefaultString ("Installation completed.")
	String installationCompleted();

	@DefaultString ("Installation failed.")
	String installationError();

	@DefaultString ("Installation cancelled.")
	String installationCancelled();

	@DefaultString ("Uninstallation completed.")
	String uninstallationCompleted();

	@DefaultString ("Uninstallation failed.")
	String uninstallationError();

	@DefaultString ("Uninstallation cancelled.")
	String uninstallationCancelled();

	@DefaultString ("Failed to await for software update completion.")
	String failedToAwaitInstallationCompletion();

	/**
	 * The failed preconditions are passed in as one string and placed at {0}.
	 */
	@DefaultString ("\u0421annot perform installation. Preconditions are failed: {0}")
	String installationPreconditionsFailed(String failedPreconditions);

	@DefaultString ("Uninstallation completed partially.")
	String uninstallationCompletedPartially();

	@DefaultString ("Installation completed partially.")
	String installationCompletedPartially();

	/**
	 * Interface fields are implicitly public static final, so this single instance is created once
	 * when the interface is initialized and shared by all callers.
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);
}
