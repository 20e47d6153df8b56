/*
 * A listener for signature validation in which every callback has an empty body, so every event is
 * ignored. It can be passed wherever a listener is required but no reaction is wanted, or
 * subclassed to override only the events of interest.
 */
package com._1c.installer.logic.session.distro;

import com._1c.installer.model.distro.distro.DistroInfo;
import com._1c.installer.model.distro.distro.InstallerComponent;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;

/**
 * A {@link IDistroSignatureValidationListener} that skips all events.
 */
public class SimpleSignatureValidationListener implements IDistroSignatureValidationListener
{
    /**
     * Distro warnings are dropped, like every other event, unless a subclass overrides this.
     */
    @Override
    public void onDistroWarning(DistroInfo distro)
    {}

    @Override
    public void onDistroOk(DistroInfo distro)
    {}

    @Override
    public void onProductWarning(DistroProductInfo product)
    {}

    @Override
    public void onProductOk(DistroProductInfo product)
    {}

    @Override
    public void onComponentWarning(DistroComponentInfo component)
    {}

    @Override
    public void onComponentOk(DistroComponentInfo component)
    {}

    @Override
    public void onInstallerWarning(InstallerComponent installer)
    {}

    @Override
    public void onInstallerOk(InstallerComponent installer)
    {}

    /**
     * Neither summary callback does anything here, so the overall outcome is lost unless a
     * subclass overrides one.
     */
    @Override
    public void onAnyEntityWarning()
    {}

    @Override
    public void onAllEntitiesOk()
    {}
}
