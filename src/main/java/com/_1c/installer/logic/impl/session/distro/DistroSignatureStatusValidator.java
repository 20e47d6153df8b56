/*
 * Checks the signature status of the distribution, its installer and every product and component
 * chosen for installation or modification, and reports each one to a listener as ok or warning.
 * Callbacks come in a fixed order: distribution, installer, then each product to install followed
 * by its components, then each product to modify followed by its components, and finally one
 * summary callback. The summary is onAnyEntityWarning if any single check warned, otherwise
 * onAllEntitiesOk.
 */
package com._1c.installer.logic.impl.session.distro;

import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.session.distro.IDistroSignatureValidationListener;
import com._1c.installer.logic.session.install.ProductInstallationParams;
import com._1c.installer.logic.session.install.ProductModificationParams;
import com._1c.installer.model.distro.distro.DistroInfo;
import com._1c.installer.model.distro.distro.InstallerComponent;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@SuppressWarnings(
    {
        "PMD.LawOfDemeter",
        "PMD.PreserveStackTrace",
"PMD.UnnecessaryConstructor" })
public class DistroSignatureStatusValidator
{
    private final IDistroDataService distroDataService;

    @Inject
    DistroSignatureStatusValidator(IDistroDataService distroDataService)
    {
        this.distroDataService = distroDataService;
    }

    public void validate(Set<ProductInstallationParams> productsToInstall,
            Set<ProductModificationParams> productsToModify, IDistroSignatureValidationListener listener)
    {
        if (!distroDataService.isDistroExists())
        {
            // Without a distribution nothing is inspected: the listener gets only the summary
            // all-ok callback and no per-entity calls.
            listener.onAllEntitiesOk();
            return;
        }

        DistroInfo distroInfo = distroDataService.getDistroInfo();
        // The distribution's status is tested with hasDarSignatureWarning, while the installer,
        // products and components use hasSignatureWarning on their own status objects.
        boolean hasDistroSignatureWarnings = distroInfo.getSignatureStatus().hasDarSignatureWarning();
        if (hasDistroSignatureWarnings)
        {
            listener.onDistroWarning(distroInfo);
        }
        else
        {
            listener.onDistroOk(distroInfo);
        }

        InstallerComponent installerInfo = distroInfo.getInstaller();
        boolean hasInstallerSignatureWarnings = false;
        if (installerInfo.getCarSignatureStatus().hasSignatureWarning())
        {
            hasInstallerSignatureWarnings = true;
            listener.onInstallerWarning(installerInfo);
        }
        else
        {
            listener.onInstallerOk(installerInfo);
        }

        // AtomicBoolean serves as a mutable holder the lambdas below can write to, since lambdas
        // may only capture effectively final locals.
        AtomicBoolean hasProductsSignatureWarnings = new AtomicBoolean(false);
        AtomicBoolean hasComponentsSignatureWarnings = new AtomicBoolean(false);
        productsToInstall
            .forEach(pti -> validateProduct(listener, hasProductsSignatureWarnings, hasComponentsSignatureWarnings,
                    pti.getKey(), pti.getSelectedComponents()));
        // For modifications only the components to install are checked. A product key present in
        // both sets is checked and reported twice.
        productsToModify
            .forEach(ptm -> validateProduct(listener, hasProductsSignatureWarnings, hasComponentsSignatureWarnings,
                    ptm.getKey(), ptm.getComponentsToInstall()));

        // For example, a distribution, installer and products that all check clean, plus one
        // warned component, still yield onAnyEntityWarning.
        boolean hasSignatureWarnings = hasDistroSignatureWarnings || hasProductsSignatureWarnings.get()
                || hasComponentsSignatureWarnings.get() || hasInstallerSignatureWarnings;
        if (hasSignatureWarnings)
        {
            listener.onAnyEntityWarning();
        }
        else
        {
            listener.onAllEntitiesOk();
        }
    }

    // The flags are only ever set to true, so a warning from an earlier product survives later
    // products that check clean.
    private void validateProduct(IDistroSignatureValidationListener listener,
            AtomicBoolean hasProductsSignatureWarnings,
            AtomicBoolean hasComponentsSignatureWarnings,
            ProductKey productKey,
            Set<ComponentKey> componentKeys)
    {
        DistroProductInfo distroProductInfo = distroDataService.getProduct(productKey);
        if (distroProductInfo.getParSignatureStatus().hasSignatureWarning())
        {
            hasProductsSignatureWarnings.set(true);
            listener.onProductWarning(distroProductInfo);
        }
        else
        {
            listener.onProductOk(distroProductInfo);
        }

        for (ComponentKey ck : componentKeys)
        {
            // Only the passed component keys are looked up in the distribution's product, so other
            // components of that product are not checked.
            final DistroComponentInfo distroComponentInfo = distroProductInfo.getComponent(ck);
            if (distroComponentInfo.getCarSignatureStatus().hasSignatureWarning())
            {
                hasComponentsSignatureWarnings.set(true);
                listener.onComponentWarning(distroComponentInfo);
            }
            else
            {
                listener.onComponentOk(distroComponentInfo);
            }
        }
    }
}
