/*
 * Declares this package's localized messages; the shared Messages proxy turns each annotated
 * method into its display text.
 */
package com._1c.installer.logic.impl.installer;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

/**
 * Localized strings.
 */
@Localizable
public interface IMessagesList
{
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("Cannot read inventory. 1C:Enterprise Installer version may not be the latest.")
	String cannotReadInventory();
}
