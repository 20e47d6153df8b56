/*
 * Records in the inventory's editing version which components of a product were added or removed.
 * doApply holds the CentralInventory lock and requires an editing version. When the distro
 * contains the product, it registers the distro languages, removes the requested components, and,
 * if any components are to be installed, reuses the product found during removal or gets or
 * creates the distro and product entries before registering the product and its components.
 * Otherwise the modification may only remove components. An InterruptedException ends apply
 * through interrupt() instead of a thrown failure, and rollback only delegates to the parent.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import static com._1c.installer.logic.impl.session.install.plan.steps.IMessagesList.Messages;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.ProductModificationParams;
import com._1c.installer.model.distro.distro.DistroInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.packaging.inventory.IMutableDistro;
import com._1c.packaging.inventory.IMutableInventoryVersion;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Registers a product modification (installed and uninstalled components) in the editing
 * inventory version.
 * Interruptible: when interrupted, the interruption is logged and the step is marked interrupted.
 */
class ModifyProductRegistrationStep
    extends AbstractProductRegistrationStep
{
    private final ProductModificationParams modificationParams;

    ModifyProductRegistrationStep(CentralInventory centralInventory,
                                  IDistroDataService distroDataService,
                                  ProductModificationParams modificationParams,
                                  String productName)
    {
        super(Messages.registerProductStepDescription(productName),
            true,
            centralInventory,
            productName,
            distroDataService);
        this.modificationParams = modificationParams;
    }

    @Override
    protected void describeApply()
    {
        setApplyStatusDescription(Messages.registerProductStep(productName));
    }

    @Override
    protected void describeApplyResult()
    {
        if (isInterrupted())
        {
            setApplyStatusDescription(Messages.registerProductStepInterrupted(productName));
        }
        else
        {
            setApplyStatusDescription(Messages.registerProductStepCompleted(productName));
        }
    }

    @Override
    protected void describeApplyFailure(Throwable e)
    {
        // A failure caused by InterruptedException gets the interrupted message instead of the
        // failed one, matching the wording describeApplyResult uses.
        if(e instanceof InterruptedException)
        {
            setApplyStatusDescription(Messages.registerProductStepInterrupted(productName));
        }
        else
        {
            setApplyStatusDescription(Messages.registerProductStepFailed(productName));
        }
    }

    @Override
    protected void describeRollbackResult()
    {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " " +
            Messages.registerProductStepRolledback());
    }

    @Override
    protected void doApply(IInstallationListener listener)
    {
        // The whole edit runs while holding the CentralInventory monitor, which serializes it with
        // any other code that synchronizes on the same instance.
        synchronized (centralInventory)
        {
            try
            {
                IMutableInventoryVersion editingVersion = centralInventory.getEditingVersion();
                // The editing version must have been created by an earlier step; null here means
                // the plan order is wrong, and an IllegalStateException is thrown.
                Preconditions.checkState(editingVersion != null,
                    "There is no editing version in an inventory. Steps were planned incorrectly or CreateInventoryVersionStep failed.");
                ProductKey productKey = modificationParams.getKey();

                IMutableProduct product = null;

                if (isDistroContainProduct(productKey))
                {
                    DistroInfo distroInfo = distroDataService.getDistroInfo();
                    // Every language of the distro is registered as a locale before any product or
                    // component is changed.
                    distroInfo.getLanguages().forEach(lang -> editingVersion.getMutableMetadata().registerLocale(lang));

                    // Components are removed first, and the product this returns is reused below
                    // so that it is not looked up a second time for the install.
                    if (modificationParams.hasComponentsToUninstall())
                    {
                        product = uninstallComponents(editingVersion, productKey);
                    }

                    if (modificationParams.hasComponentsToInstall())
                    {
                        DistroProductInfo productInfo = distroDataService.getProduct(productKey);
                        IMutableProduct.IRequiredAttributes attributes = IMutableProduct.attributesBuilder()
                            .copyrightPeriod(productInfo.getCopyrightPeriod())
                            .ownSize(productInfo.getOwnSize())
                            .build();

                        // product is still null only when nothing was removed; then the distro
                        // entry is added if absent and the product is taken from it, or created
                        // with the attributes built above.
                        if (product == null) // No product was obtained by uninstalling components
                        {
                            // Add distro and mutable product if necessary
                            IMutableDistro distro = editingVersion.getMutableMetadata()
                                .installDistroIfAbsent(distroInfo.getDistroKey());
                            product =
                                distro.getMutableProduct(productKey)
                                    .orElseGet(() ->
                                        distro.installProductIfAbsent(productKey,
                                            attributes)); // all required attributes are available
                        }

                        // The product is registered from the distro product info before its new
                        // components are added.
                        registerProduct(editingVersion, productInfo, product);

                        registerProductComponents(editingVersion,
                            productInfo,
                            product,
                            modificationParams.getComponentsToInstall());
                    }

                }
                else
                {
                    // Without distro data for this product, nothing can be installed. For example,
                    // parameters that only install components fail here, and parameters that
                    // request no change fail at the next check.
                    Preconditions.checkState(!modificationParams.hasComponentsToInstall(),
                        "Cannot install components without a distro or when distro does not contain product "
                            + productKey);

                    Preconditions.checkState(modificationParams.hasComponentsToUninstall(),
                        "Modification params does not request modifications");

                    // On this path the product returned by the removal is not needed, so it is
                    // discarded.
                    uninstallComponents(editingVersion, productKey);
                }
            }
            catch (InterruptedException ex)
            {
                logInterruption();
                interrupt();
            }
        }
    }

    /**
     * Does nothing by itself.
     */
    @Override
    protected void doRollback(IInstallationListener listener)
    {
        super.doRollback(listener);
    }

    @Nonnull
    private IMutableProduct uninstallComponents(IMutableInventoryVersion editingVersion, ProductKey productKey)
    {
        // The read-only view is searched by key to learn which distro holds the product; if it is
        // not found, an IllegalStateException is thrown.
        IProduct existingProduct = editingVersion.view()
            .getMetadataUninterruptibly()
            .productsStream()
            .filter(p -> p.getKey().equals(productKey))
            .findAny()
            .orElseThrow(() ->
                new IllegalStateException(
                    "Cannot find product " + productKey + " in the inventory to modify it."));

        // The distro key found above is used to reach the mutable product; a missing distro or
        // product entry throws IllegalStateException.
        IMutableProduct product =
            editingVersion.getMutableMetadata()
                .getMutableDistro(existingProduct.getDistroKey())
                .orElseThrow(() ->
                    new IllegalStateException(
                        "Distro " + existingProduct.getDistroKey() + " must exist in the inventory."))
                .getMutableProduct(productKey)
                .orElseThrow(() -> new IllegalStateException(
                    "Product " + existingProduct.getKey() + " must exist in the inventory."));

        unregisterProductComponents(product, modificationParams.getComponentsToUninstall());
        return product;
    }

    private boolean isDistroContainProduct(ProductKey productKey)
    {
        // With no distro at all, the result is false, which sends doApply down the remove-only
        // path.
        if (distroDataService.isDistroExists())
        {
            return distroDataService.getProducts().stream()
                .anyMatch(pi -> pi.getProductKey().equals(productKey));
        }
        else
        {
            return false;
        }
    }

    private void unregisterProductComponents(IMutableProduct product, Set<ComponentKey> componentsToUninstall)
    {
        // Each key in the set is passed to uninstallComponentIfPresent in the set's iteration
        // order.
        componentsToUninstall.forEach(product::uninstallComponentIfPresent);
    }

}
