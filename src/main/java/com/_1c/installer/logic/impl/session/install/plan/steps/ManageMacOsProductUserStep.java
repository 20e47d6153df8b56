/*
 * macOS variant of the product user step: it passes the product id, name and user parameters to
 * ManageProductUserStep and leaves apply empty, so no account or group is created or changed.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.IUserParameters;

/**
 * Шаг установки пользователя для MacOs. Ничего не выполняет.
 */
public class ManageMacOsProductUserStep extends ManageProductUserStep {
	ManageMacOsProductUserStep(String productId, IUserParameters userParameters, String productName) {
		super(productId, productName, userParameters);
	}

	@Override
	protected void doApply(IInstallationListener listener) {

	}
}
