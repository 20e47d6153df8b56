/*
 * Localizable user-facing messages for this package; Messages is one proxy created by
 * LocalizableFactory, and each method yields its text with the @DefaultString value as the
 * default.
 */
package com._1c.installer.logic.impl.session.gate.inventory;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

@Localizable
public interface IMessagesList
{
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("Another 1C:Enterprise Installer is currently running. Please, close it or wait for it to finish.")
	String concurrentInstallerProcess();

	@DefaultString("Failed to open inventory.")
	String failedToOpenInventory();

	@DefaultString("Cannot change products home.")
	String cannotChangeProductsHome();
}
