/*
 * Removes a product, or only some of its components, from the editing inventory version. doApply
 * holds the centralInventory lock for the whole change and requires an editing version to exist.
 * It finds the product by its key in the metadata. If the selected components do not cover every
 * installed component, only the selected ones are uninstalled. Otherwise the product is removed
 * from its distro, and the distro is removed once it has no products left. Rollback does nothing.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractStep;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.ProductUninstallationParams;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IDistro;
import com._1c.packaging.inventory.IMutableDistro;
import com._1c.packaging.inventory.IMutableInventoryVersion;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/**
 * A step to unregister product from centralInventory
 *
 */
class UnregisterProductStep extends AbstractStep {

    private final CentralInventory centralInventory;
    private final ProductUninstallationParams uninstallParams;
    private final String productName;

    UnregisterProductStep(
            CentralInventory centralInventory,
            ProductUninstallationParams uninstallParams,
            String productName
    ) {
        super(IMessagesList.Messages.unregisterProductStepDescription(productName), false);
        this.centralInventory = centralInventory;
        this.uninstallParams = uninstallParams;
        this.productName = productName;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(IMessagesList.Messages.unregisterProductStep(productName));
    }

    @Override
    protected void describeApplyResult() {
        setApplyStatusDescription(IMessagesList.Messages.unregisterProductStepCompleted(productName));
    }

    @Override
    protected void describeApplyFailure(Throwable e) {
        setApplyStatusDescription(IMessagesList.Messages.unregisterProductStepFailed(productName));
    }

    @Override
    protected void doApply(IInstallationListener listener) {
        synchronized (centralInventory) {
            IMutableInventoryVersion editingVersion = centralInventory.getEditingVersion();
            // Without an editing version there is nothing to change, so this throws
            // IllegalStateException.
            Preconditions.checkState(editingVersion != null, "There is no editing inventory version");

            // The read-only view is used to locate the product. A key that is not found throws
            // IllegalStateException before anything is changed.
            IProduct product = editingVersion.view()
                .getMetadataUninterruptibly()
                .productsStream()
                .filter(it -> it.getKey().equals(uninstallParams.getKey()))
                .findAny()
                .orElseThrow(() -> new IllegalStateException("Not found product, key: " + uninstallParams.getKey()));

            ProductKey productKey = uninstallParams.getKey();

            // This choice is between partial removal, where some components stay, and removal of
            // the whole product.
            if (!isAllInstalledComponentsSelected(
                product.getComponents(), uninstallParams.getSelectedComponents()
            )) {
                // Java monitors are reentrant, so this thread already holds this lock from the
                // outer block.
                synchronized (centralInventory) {
                    // The product's own distro key locates its mutable distro. Either a missing
                    // distro or a missing product throws IllegalStateException.
                    IMutableProduct mutableProduct = editingVersion.getMutableMetadata()
                        .getMutableDistro(product.getDistroKey())
                        .orElseThrow(() -> new IllegalStateException(
                            "Distro " + product.getDistroKey() + " must exist."
                        ))

                        .getMutableProduct(productKey)
                        .orElseThrow(() -> new IllegalStateException(
                            "Product " + product.getKey() + " must exist."
                        ));

                    uninstallParams.getSelectedComponents().forEach(mutableProduct::uninstallComponentIfPresent);
                }
            } else {
                // In this branch the distro is found by scanning all distros for one that contains
                // the product key, not by using the product's distro key.
                IDistro distro = editingVersion.view()
                    .getMetadataUninterruptibly()
                    .distrosStream()
                    .filter(it -> it.findProduct(productKey).isPresent())
                    .findAny()
                    .orElseThrow(() -> new IllegalStateException(
                        "Product " + product.getKey() + " is not a part of any distro"
                    ));

                IMutableDistro mutableDistro = editingVersion.getMutableMetadata()
                    .getMutableDistro(distro.getKey())
                    .orElseThrow(() -> new IllegalStateException("Distro " + distro.getKey() + " must exist."));

                mutableDistro.uninstallProductIfPresent(productKey);

                // The distro entry is removed when this product was its last one, so no empty
                // distro stays in the inventory.
                if (mutableDistro.view().getProducts().isEmpty()) {
                    editingVersion.getMutableMetadata().uninstallDistroIfPresent(distro.getKey());
                }
            }
        }
    }

    /**
     * Nothing is undone here, so changes made to the editing version stay in place.
     */
    @Override
    protected void doRollback(IInstallationListener listener) {
    }

    /**
     * A non-singleton component counts as selected only if its full key is in the set. A SINGLETON
     * component counts if any selected key has the same id. For example, a product has component A
     * and singleton component B, and B2 shares B's id but differs in other parts of the key. Then
     * {A, B2} gives true, and {B2} gives false because A is missing. A product with no components
     * gives true, which leads to removal of the whole product.
     */
    private boolean isAllInstalledComponentsSelected(
            Collection<IComponent> allProductComponents,
            Set<ComponentKey> selectedComponents
    ) {
        for (IComponent component : allProductComponents) {

            if (!component.getInclusionType().equals(InclusionType.SINGLETON)) {
                if (!selectedComponents.contains(component.getKey())) {
                    return false;
                }
            } else {
                Optional<ComponentKey> componentKeyOpt = selectedComponents.stream()
                    .filter(componentKey -> component.getKey().getId().equals(componentKey.getId()))
                    .findAny();
                if (!componentKeyOpt.isPresent()) {
                    return false;
                }
            }
        }
        return true;
    }
}
