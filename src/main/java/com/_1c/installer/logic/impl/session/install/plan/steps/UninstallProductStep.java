/*
 * Runs a product's nested uninstall steps as one isolated removal step. Each phase of its
 * lifecycle (start, progress, completion, failure, rollback and rollback failure) is passed to the
 * IInstallationListener under the product key from productParams. Before the nested steps run,
 * calculateTotalWeight reads the current inventory version's metadata while holding the
 * centralInventory lock. It takes the product's total size as its own files plus its components,
 * and gives each nested DeleteComponentFilesStep and DeleteProductFilesStep a weight equal to its
 * share of that size. Rollback texts are built on top of the apply phase description, so a
 * rollback message also shows which apply outcome it is undoing.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractRecursiveStep;
import com._1c.installer.logic.impl.session.install.plan.steps.base.IStep;
import com._1c.installer.logic.impl.session.install.plan.steps.base.ProgressTracker;
import com._1c.installer.logic.impl.session.install.plan.steps.base.StepRollbackStatus;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.ProductUninstallationParams;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInventoryMeta;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Used for uninstalling a product. Isolated.
 */
@SuppressWarnings("null")
/* package */ class UninstallProductStep extends AbstractRecursiveStep<Void> {

    /**
     * The inventory shared with the other steps; it is read only inside
     * synchronized(centralInventory), the same monitor the other steps lock.
     */
    private final CentralInventory centralInventory;
    /**
     * Supplies the product key that is passed to every listener callback and used for all size
     * lookups in the metadata.
     */
    private final ProductUninstallationParams productParams;
    private final String productDisplayName;

    /* package */ UninstallProductStep(ProductUninstallationParams productParams, String productDisplayName,
            List<IStep> nestedSteps, CentralInventory centralInventory, ProgressTracker progressTracker) {
        super(nestedSteps, progressTracker, IMessagesList.Messages.uninstallProductStepDescription(productDisplayName));
        this.productParams = productParams;
        this.centralInventory = centralInventory;
        this.productDisplayName = productDisplayName;
    }

    @Override
    public boolean isRemovalStep() {
        return true;
    }

    @SuppressWarnings("null")
    @Override
    protected @Nonnull Void getInnerContext() {
        // Nested steps receive no shared context, so the context type is Void and null is returned
        // despite @Nonnull; the "null" warning suppression covers this.
        return null;
    }

    @Override
    protected void describeApply() {
        setApplyStatusDescription(IMessagesList.Messages.uninstallProductStep(productDisplayName));
    }

    @Override
    protected void describeApplyResult() {
        // An apply that ended because the thread was interrupted is reported as interrupted, not
        // as completed.
        if (isInterrupted()) {
            setApplyStatusDescription(IMessagesList.Messages.uninstallProductStepInterrupted(productDisplayName));
        } else {
            setApplyStatusDescription(IMessagesList.Messages.uninstallProductStepCompleted(productDisplayName));
        }
    }

    @Override
    protected void describeApplyFailure(final Throwable e) {
        // An InterruptedException is reported as an interruption rather than a failure; any other
        // throwable gets the failed text.
        if (e instanceof InterruptedException) {
            setApplyStatusDescription(IMessagesList.Messages.uninstallProductStepInterrupted(productDisplayName));
        } else {
            setApplyStatusDescription(IMessagesList.Messages.uninstallProductStepFailed(productDisplayName));
        }
    }

    @Override
    protected void describeRollback() {
        // The text is the apply phase description followed by a space and the rollback suffix, for
        // example "<uninstall failed text> <rolling back text>".
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " "
                + IMessagesList.Messages.recursiveStepRollback());
    }

    @Override
    protected void describeRollbackResult() {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " "
                + IMessagesList.Messages.recursiveStepRolledback());
    }

    @Override
    protected void describeRollbackFailure(final Throwable e) {
        setRollbackStatusDescription(getApplyStatus().getPhaseDescription() + " "
                + IMessagesList.Messages.recursiveStepRollbackFailed());
    }

    @Override
    public void beforeApply(final IInstallationListener listener) {
        super.beforeApply(listener);
        // An interrupt that is already pending is only logged here; the listener is still told
        // that uninstallation started.
        if (Thread.currentThread().isInterrupted()) {
            logInterruption();
        }
        listener.onProductUninstallationStarted(productParams.getKey());
    }

    @Override
    public void onProgressUpdated(final IInstallationListener listener, double progress) {
        super.onProgressUpdated(listener, progress);
        // Progress is forwarded to the listener under this product's key after the base class has
        // handled it.
        listener.onProductUninstallationProgressUpdated(productParams.getKey(), progress);
    }

    @Override
    public void afterApply(final IInstallationListener listener) {
        super.afterApply(listener);
        listener.onProductUninstallationComplete(productParams.getKey());
    }

    @Override
    public void afterApplyFailure(final Throwable ex, final IInstallationListener listener) {
        super.afterApplyFailure(ex, listener);

        // The error report carries the apply phase text, the failure cause and whether the
        // rollback status says a rollback is possible, so the listener can decide what to offer.
        listener.onProductUninstallationError(productParams.getKey(),
                getApplyStatus().getPhaseDescription(),
                getApplyStatus().getFailureCause(),
                getRollbackStatus().isRollbackPossible());
    }

    @Override
    public void afterRollback(final IInstallationListener listener) {
        super.afterRollback(listener);
        listener.onProductUninstallationRollback(productParams.getKey(),
                getRollbackStatus().getPhaseDescription());
    }

    @Override
    public void afterRollbackFailure(Throwable e, final IInstallationListener listener) {
        super.afterRollbackFailure(e, listener);

        StepRollbackStatus rollbackStatus = getRollbackStatus();
        // The recovery instructions come from the rollback status, next to its phase description
        // and failure cause.
        listener.onProductUninstallationRollbackError(productParams.getKey(),
                rollbackStatus.getPhaseDescription(),
                getRollbackStatus().getFailureCause(),
                rollbackStatus.getRecoveryInstructions());
    }

    @Override
    public boolean isIsolatedStep() {
        return true;
    }

    @Override
    protected double calculateTotalWeight() {
        final IInventoryMeta meta;
        double totalWeight = 0.0;

        // Only fetching the metadata is done under the inventory lock; the returned meta is read
        // after the lock is released.
        synchronized (centralInventory) {
            IInventoryVersion version = centralInventory.getCurrentVersion();
            // Throws IllegalStateException when the inventory has no current version, before any
            // metadata is read.
            Preconditions.checkState(version != null, "Inventory has not versions");
            try {
                meta = version.getMetadata();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns 0.0 without assigning any weights,
                // leaving the interruption to be handled later.
                Thread.currentThread().interrupt();
                return totalWeight;
            }
        }
        
        // The newline-joined list of component keys is built only when trace logging is on, so the
        // stream is not walked otherwise.
        if (logger.isTraceEnabled()) {
            logger.trace("{}", meta.componentsStream()
                    .map(c -> c.getKey().toString())
                    .collect(Collectors.joining("\n")));
        }

        BigDecimal productSize = new BigDecimal(calcProductSize(meta, productParams.getKey()));
        // A product of zero bytes returns 0.0 without setting any weights, which also keeps the
        // divisions below from dividing by zero.
        if (productSize.signum() == 0) {
            return totalWeight;
        }

        for (IStep step : steps) {
            if (step instanceof DeleteComponentFilesStep) {

                DeleteComponentFilesStep compStep = (DeleteComponentFilesStep) step;
                BigInteger componentSize = calcComponentFilesSize(meta, compStep.getComponentKey());

                // The weight is componentSize divided by productSize at scale 4, rounded half up.
                // For example, 250 of 1000 bytes gives 0.2500, while 1 byte of 30000 rounds to
                // 0.0000.
                double weight = new BigDecimal(componentSize).setScale(4, RoundingMode.HALF_UP)
                        .divide(productSize, RoundingMode.HALF_UP)
                        .doubleValue();

                compStep.setWeight(weight);
                totalWeight += weight;
            }
        }

        // Product-file steps are weighted in a second pass, after the component steps. The
        // product's own size is looked up again for each DeleteProductFilesStep found.
        for (IStep step : steps) {
            if (step instanceof DeleteProductFilesStep) {

                DeleteProductFilesStep productStep = (DeleteProductFilesStep) step;
                BigInteger productOwnSize = calcProductFilesSize(meta, productParams.getKey());

                // Same formula as for components. For example, own files of 400 bytes in a
                // 1000-byte product give 0.4000.
                double weight = new BigDecimal(productOwnSize).setScale(4, RoundingMode.HALF_UP)
                        .divide(productSize, RoundingMode.HALF_UP)
                        .doubleValue();

                productStep.setWeight(weight);
                totalWeight += weight;
            }
        }

        return totalWeight;
    }

    private BigInteger calcProductFilesSize(IInventoryMeta meta, ProductKey productKey) {

        // get() throws NoSuchElementException if the product key is not in the metadata.
        IProduct product = meta.productsStream()
                .filter(info -> info.getKey().equals(productKey))
                .findFirst()
                .get();

        return product.getOwnSize().toBytes();
    }

    private BigInteger calcComponentFilesSize(IInventoryMeta meta, ComponentKey componentKey) {
        logger.trace("Calc component size for component {}", componentKey);
        Optional<IComponent> info = meta.componentsStream()
                .filter(componentInfo -> componentInfo.getKey().equals(componentKey))
                .findFirst();

        // A component that is missing from the metadata counts as 0 bytes, so its step gets weight
        // 0.
        return info.map(c -> c.getSize().toBytes()).orElse(BigInteger.ZERO);
    }

    private BigInteger calcProductSize(IInventoryMeta meta, ProductKey productKey) {
        logger.trace("Calc product size for product {}", productKey);
        IProduct product = meta.productsStream()
                .filter(info -> info.getKey().equals(productKey))
                .findFirst()
                .get();

        // Sums the sizes of the product's components; an empty component list gives zero, so the
        // product size then equals its own size.
        BigInteger installedComponentsTotalSize = product.getComponents().stream()
                .map(component -> component.getSize().toBytes())
                .reduce(BigInteger::add)
                .orElse(BigInteger.ZERO);

        // For example, 400 bytes of own files plus components of 250 and 350 bytes give a product
        // size of 1000.
        return calcProductFilesSize(meta, productKey).add(installedComponentsTotalSize);
    }

}
