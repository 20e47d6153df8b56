/*
 * Localised message catalogue for plan steps and progress tracking. LocalizableFactory builds the
 * shared Messages instance from this interface, and each method returns a text whose default
 * wording is given by its DefaultString annotation, with placeholders such as {0} filled from the
 * method's arguments.
 */
package com._1c.installer.logic.impl.session.install.plan.steps.base;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

@Localizable
public interface IMessagesList
{

	/**
	 * AbstractStep and ProgressTracker reach every text through this single shared instance.
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("Unexpected exception.")
	String unexpectedException();

	@DefaultString("Installation is cancelled.")
	String installationInterrupted();

	@DefaultString("Rollback of action \"{0}\" has been interrupted.")
	String rollbackInterrupted(String stepName);

	@DefaultString("Override method {1} of class {0}: it should contain recovery instructions addressed to users")
	String overrideGetUserRecoveryInstructions(String currentClassName, String nameOfMethodToOverride);

	@DefaultString("At least one subaction of \"{0}\" has failed to rollback.")
	String partialRollback(String actionName);

	@DefaultString("Lifecycle of installation action \"{0}\" is broken.")
	String brokenStepLifecycle(String actionName);

	@DefaultString("Installation progress can not be tracked because of executor shutdown.")
	String cantTrackProgress();

	/**
	 * The AbstractStep constructors use this text and the next one as the initial phase texts,
	 * each with the step description as {0}.
	 */
	@DefaultString("Action \"{0}\" has not been activated.")
	String applyHasNotBeenActivated(String actionName);

	@DefaultString("Action \"{0}\" has not been rolled back.")
	String rollbackHasNotBeenActivated(String actionName);

	@DefaultString("Action \"{0}\" has been activated.")
	String applyHasBeenActivated(String actionName);

	@DefaultString("Action \"{0}\" has completed.")
	String applyHasCompleted(String actionName);

	@DefaultString("Action \"{0}\" has failed.")
	String applyHasFailed(String actionName);

	@DefaultString("Rollback \"{0}\" has been activated.")
	String rollbackHasBeenActivated(String actionName);

	@DefaultString("Rollback \"{0}\" has completed.")
	String rollbackHasCompleted(String actionName);

	@DefaultString("Rollback \"{0}\" has failed.")
	String rollbackHasFailed(String actionName);

}
