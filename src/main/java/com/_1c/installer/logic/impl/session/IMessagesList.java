/*
 * Declares the localized message texts used by the session classes in this package; each method
 * returns the text of its @DefaultString template, whose numbered placeholders refer to the
 * method's parameters by position. One shared instance, Messages, is built by LocalizableFactory
 * and statically imported by the manager, session and scope classes, which use it for log lines
 * and exception messages.
 */
package com._1c.installer.logic.impl.session;

import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.file.Path;

/**
 * Collection of localizable messages.
 *
 */
@Localizable
public interface IMessagesList
{

	/**
	 * Single instance behind every message call; LocalizableFactory builds it from this
	 * interface's annotated methods.
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString(value = "User mode installation is not supported yet. You must run 1C:Enterprise Installer with administrator privileges.")
	String mustBeRunByAdmin();

	@DefaultString(value = "Unexpected exception.")
	String unexpectedException();
	
	@DefaultString("Software update has been started.")
	String installationStarted();
	
	@DefaultString("User confirmed installation regardless of the hardware validation warnings.")
	String logHardwareConfirmation();

	@DefaultString("User confirmed installation regardless of the signature validation warnings.")
	String logUserConfirmation();

	@DefaultString("Product {0} is choosen for installation.")
	String productChoosenForInstallation(ProductKey product);
	
	/**
	 * {1} is the second parameter, so the component fills {1} and the product fills {0} even
	 * though the component appears first in the text.
	 */
	@DefaultString("Component {1} of product {0} is choosen for installation.")
	String productComponentChoosenForInstallation(ProductKey product, ComponentKey component);

	@DefaultString("Product {0} is choosen for uninstallation.")
	String productChoosenForUninstallation(ProductKey product);
	
	@DefaultString("Component {1} of product {0} is choosen for uninstallation.")
	String productComponentChoosenForUninstallation(ProductKey product, ComponentKey component);

	@DefaultString("Product {0} is choosen for modification.")
	String productChoosenForModification(ProductKey product);
	
	@DefaultString("Failed to open distro {0}.")
	String failedToOpenDistro(Path distro);
}
