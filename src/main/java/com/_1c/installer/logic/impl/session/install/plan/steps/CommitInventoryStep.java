/*
 * Commits the central inventory's pending version and then logs what changed between the previous
 * and the new current version. It passes false as the rollbackable flag to AbstractStep. The
 * change log lists the following in order: registered distros, installer uninstall and install,
 * uninstalled products, installed products, component changes in modified products, and
 * unregistered distros. Inventory I/O and lock failures become an InstallationErrorException with
 * a localized message.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.install.plan.InstallationErrorException;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.packaging.inventory.InventoryFileIoException;
import com._1c.packaging.inventory.InventoryLocationLockedException;
import com._1c.packaging.inventory.InventoryVersionsDiff;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for steps committing the central inventory and logging the committed changes.
 */
abstract class CommitInventoryStep extends AbstractStep {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommitInventoryStep.class);
    private final CentralInventory centralInventory;

    CommitInventoryStep(
        CentralInventory centralInventory,
        String description
    )
    {
        super(description, false);
        this.centralInventory = centralInventory;
    }

    @Override
    protected void doApply(IInstallationListener listener) {
        try {
            // Holding the monitor across the commit and both version reads keeps them together
            // with respect to other code that synchronizes on the same inventory instance.
            synchronized (centralInventory) {
                // The uninterruptible variant is used so a thread interrupt cannot abandon the
                // commit partway through.
                centralInventory.commitNewVersionUninterruptibly();

                // Log the changes between the previous and the current inventory versions
                InventoryVersionsDiff inventoryVersionsDiff = InventoryVersionsDiff.create(
                    centralInventory.getPreviousVersion(),
                    centralInventory.getCurrentVersion()
                );
                inventoryVersionsDiff.getRegisteredDistros().forEach(
                    dk -> LOGGER.info(IMessagesList.Messages.distroRegistered(dk))
                );
                // At most one installer uninstall and one installer install are reported, since
                // both are Optional.
                inventoryVersionsDiff.getUninstalledInstaller().ifPresent(
                    ik -> LOGGER.info(IMessagesList.Messages.installerUninstalled(ik))
                );
                inventoryVersionsDiff.getInstalledInstaller().ifPresent(
                    ik -> LOGGER.info(IMessagesList.Messages.installerInstalled(ik))
                );
                // A fully uninstalled product is logged once, followed by one line per removed
                // component.
                inventoryVersionsDiff.getUninstalledProductsToUninstalledComponents().forEach(
                    (pk, cks) -> {
                        LOGGER.info(IMessagesList.Messages.productUninstalled(pk));
                        cks.forEach(
                            ck -> LOGGER.info(IMessagesList.Messages.componentUninstalled(pk, ck))
                        );
                    }
                );
                inventoryVersionsDiff.getInstalledProductsToInstalledComponents().forEach(
                    (pk, cks) -> {
                        LOGGER.info(IMessagesList.Messages.productInstalled(pk));
                        cks.forEach(
                            ck -> LOGGER.info(IMessagesList.Messages.componentInstalled(pk, ck))
                        );
                    }
                );
                // Modified products kept their registration but gained or lost components, so they
                // get a separate "components" message rather than an install or uninstall one.
                inventoryVersionsDiff.getModifiedProductsToUninstalledComponents().forEach(
                    (pk, cks) -> {
                        LOGGER.info(IMessagesList.Messages.productComponentsUninstalled(pk));
                        cks.forEach(
                            ck -> LOGGER.info(IMessagesList.Messages.componentUninstalled(pk, ck))
                        );
                    }
                );
                inventoryVersionsDiff.getModifiedProductsToInstalledComponents().forEach(
                    (pk, cks) -> {
                        LOGGER.info(IMessagesList.Messages.productComponentsInstalled(pk));
                        cks.forEach(
                            ck -> LOGGER.info(IMessagesList.Messages.componentInstalled(pk, ck))
                        );
                    }
                );
                inventoryVersionsDiff.getUnregisteredDistros().forEach(
                    dk -> LOGGER.info(IMessagesList.Messages.distroUnregistered(dk))
                );
            }
        } catch (InventoryFileIoException | InventoryLocationLockedException e) {
            throw new InstallationErrorException(
                IMessagesList.Messages.cannotWriteCentralInventory(),
                e
            );
        }
    }

}
