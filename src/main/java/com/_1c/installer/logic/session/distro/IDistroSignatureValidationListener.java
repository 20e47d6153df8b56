package com._1c.installer.logic.session.distro;

import com._1c.installer.model.distro.distro.DistroInfo;
import com._1c.installer.model.distro.distro.InstallerComponent;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;

/**
 * Signature validation callback handler. iterates over signed entities, if their files
 * are signed, then corresponding {@code onXxxOk} callbacks are called. Otherwise {@code onXxxWarning}
 * is called.
 */
public interface IDistroSignatureValidationListener
{
    /**
     * Each entity kind has a Warning and an Ok callback; per the interface contract, only one of
     * the pair is expected for a given entity.
     */
    void onDistroWarning(DistroInfo distro);

    void onDistroOk(DistroInfo distro);

    void onProductWarning(DistroProductInfo product);

    void onProductOk(DistroProductInfo product);

    void onComponentWarning(DistroComponentInfo component);

    void onComponentOk(DistroComponentInfo component);

    void onInstallerWarning(InstallerComponent installer);

    void onInstallerOk(InstallerComponent installer);

    /**
     * Aggregate counterpart of the per-entity warning callbacks.
     */
    void onAnyEntityWarning();

    /**
     * Aggregate counterpart of the per-entity OK callbacks.
     */
    void onAllEntitiesOk();
}
