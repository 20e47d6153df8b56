/*
 * Declares the installer plan's localizable user messages; each method returns the text shown when
 * a run is cancelled or some steps failed.
 */
package com._1c.installer.logic.impl.session.install.plan;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

@Localizable
public interface IMessagesList
{
	/**
	 * Shared instance built by the factory from the annotated methods below.
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);
	
	@DefaultString ("Installation is cancelled.")
	String installationInterrupted();
	
	@DefaultString ("Installation process has failed to complete some operations.")
	String atLeastOneStepHasFailed();
}
