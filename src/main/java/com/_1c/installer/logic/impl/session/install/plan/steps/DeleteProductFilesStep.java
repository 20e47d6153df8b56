/*
 * Deletes a product's files from disk when the product is in the previous inventory version but no
 * longer in the current one. doApply reads the current version and its metadata under the lock on
 * centralInventory, then finds the product in the previous version. It builds the product
 * directory from the current products home and the product key, reports status to the listener,
 * and hands the deletion to DeleteFilesAction. The weight given by setWeight is passed to the
 * action and lowered by what the action returns, never going below zero.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.install.plan.steps.actions.DeleteFilesAction;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.impl.session.install.plan.steps.base.ProgressTracker;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.ProductUninstallationParams;
import com._1c.packaging.inventory.IInventoryMeta;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Step for DeleteFilesAction run (product-specific: Old product must be in inventory).
 *
 */
class DeleteProductFilesStep extends AbstractStep
{
    private final CentralInventory centralInventory;
    private final DeleteFilesAction action;
    private final ProductUninstallationParams params;
    private final Locale locale;
    private final ProgressTracker progressTracker;
    private final String productName;
    /**
     * Not final: it stays 0 until setWeight is called, and doApply lowers it, so getWeight after
     * apply reports what is left rather than the starting value.
     */
    private double weight;

    /**
     * Ctor.
     *
     * @param centralInventory central inventory
     * @param locale locale for uninstalling product info
     * @param action delete files action
     * @param params product uninstallation params
     * @param progressTracker progress tracker (may be {@code null})
     * @param productName product name for status
     */
    DeleteProductFilesStep(
        CentralInventory centralInventory,
        Locale locale,
        DeleteFilesAction action,
        ProductUninstallationParams params,
        @Nullable ProgressTracker progressTracker,
        String productName)
    {
        super(IMessagesList.Messages.deleteProductFilesStepDescription(productName), false);
        this.centralInventory = centralInventory;
        this.locale = locale;
        this.action = action;
        this.params = params;
        this.progressTracker = progressTracker;
        this.productName = productName;
    }

    @Override
    protected void describeApply()
    {
        setApplyStatusDescription(IMessagesList.Messages.deleteProductFilesStep(productName));
    }

    @Override
    protected void describeApplyResult()
    {
        setApplyStatusDescription(IMessagesList.Messages.deleteProductFilesStepCompleted(productName));
    }

    @Override
    protected void describeApplyFailure(Throwable e)
    {
        setApplyStatusDescription(IMessagesList.Messages.deleteProductFilesStepFailed(productName));
    }

    @Override
    public double getWeight()
    {
        return weight;
    }

    @Override
    protected void doApply(IInstallationListener listener)
    {
        IInventoryVersion currentVersion;
        IInventoryMeta meta;
        // Reading the current version and its metadata under the same monitor as the other steps
        // gives this step one consistent snapshot of the inventory.
        synchronized (centralInventory)
        {
            currentVersion = centralInventory.getCurrentVersion();
            // With no current version there is no products home to resolve the product directory
            // from, so the step fails with IllegalStateException.
            Preconditions.checkState(currentVersion != null, "There is no current inventory version" + //
                    " - no paths to delete");
            meta = currentVersion.getMetadataUninterruptibly();
        }

        // The previous version is read after the lock is released, so it is not part of the
        // snapshot taken above.
        IInventoryVersion oldInventoryVersion = centralInventory.getPreviousVersion();
        // Files are removed only for a real removal: the product is in the previous version and
        // missing from the current one. If the product is still in the current version, nothing is
        // deleted and the weight stays unchanged.
        if (oldInventoryVersion != null && //
                oldInventoryVersion.getMetadataUninterruptibly().productExists(params.getKey()) && //
                !currentVersion.getMetadataUninterruptibly().productExists(params.getKey()))
        {
            Optional<IProduct> productOpt = oldInventoryVersion.getMetadataUninterruptibly().productsStream()//
                    .filter(pr -> pr.getKey().equals(params.getKey()))//
                    .findAny();
            // Throws IllegalStateException naming the key if the stream finds no product with the
            // key that productExists reported.
            Preconditions.checkState(productOpt.isPresent(), "Not found product in inventory, id: %s",
                params.getKey());
            IProduct product = productOpt.get();

            Path productsHome = meta.getProductsHome();
            // The directory comes from the current version's products home combined with the
            // product key, not from the previous version's metadata.
            Path rootDir = InstalledFilesLayout.getProductDir(productsHome, params.getKey());
            // The display name is chosen by the language of the step's locale only, for example
            // "en" from an English locale, and is used in the listener message.
            String productDisplayName = product.getName(locale.getLanguage());

            listener.onProductUninstallationStatusUpdated(params.getKey(),
                IMessagesList.Messages.deletingProductFiles(productDisplayName));
            // The action gets the remaining weight and returns how much it used. For example,
            // weight 10 with a return of 4 leaves 6, and a return of 12 gives -2, which the next
            // line clamps to 0.
            weight -= action.apply(oldInventoryVersion, product, rootDir, weight, progressTracker);
            weight = weight >= 0 ? weight : 0;
        }
    }

    /**
     * Call this before the step is applied; otherwise the action is given a weight of 0.
     */
    void setWeight(double weight)
    {
        this.weight = weight;
    }
}
