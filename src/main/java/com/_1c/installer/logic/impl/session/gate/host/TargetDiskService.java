package com._1c.installer.logic.impl.session.gate.host;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.core.InstallerComponentVersionsAnalyzer;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.session.host.DiskConsumptionRequest;
import com._1c.installer.logic.session.host.ProductInstallationDiskParams;
import com._1c.installer.model.distro.component.ComponentInfo;
import com._1c.installer.model.distro.distro.InstallerComponent;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.installer.model.installed.DiskConsumption;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for processing functions related to disk space on the target file system.
 */
public class TargetDiskService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TargetDiskService.class);

    @Inject
    private IDistroDataService distroDataService;

    @Inject
    private CentralInventory centralInventory;

    @Inject
    private InstallerComponentVersionsAnalyzer installerAnalyzer;

    /**
     * Returns size of free space available on the file system that contains {@code productsHome}.
     * If the given folder does not exist, its nearest existing parent folder is used instead.
     *
     * @param productsHome target folder to install to
     * @return the size of the free available space or ZERO value if neither the specified path nor any of its
     * parents exist, or the space cannot be determined
     */
    @Nonnull
    public ByteSize getUseableDiskSpaceSize(Path productsHome) {
        Preconditions.checkArgument(productsHome != null, "productsHome must not be null");
        Path productsHomeOrParent = productsHome;
        try {
            // Walks up to the nearest existing ancestor. A path where nothing up to the root
            // exists ends at null and yields zero.
            while (productsHomeOrParent != null && !Files.exists(productsHomeOrParent)) {
                productsHomeOrParent = productsHomeOrParent.getParent();
            }

            if (null != productsHomeOrParent) {
                // Free space is read from the file store that holds the existing ancestor. For
                // example, a missing /opt/app/new is measured on the store of /opt.
                return ByteSize.fromBytes(BigInteger.valueOf(Files.getFileStore(productsHomeOrParent).getUsableSpace()));
            } else {
                return ByteSize.fromBytes(BigInteger.ZERO);
            }
        } catch (IOException e) {
            // Failures are only logged at debug level, and the caller gets zero instead of an
            // exception.
            LOGGER.debug("Cannot determine available disk space of " + productsHome, e);
            return ByteSize.fromBytes(BigInteger.ZERO);
        }
    }

    /**
     * This method performs all applicable validations on the proposed products home path, and returns error message
     * if any validation fails.
     *
     * @param productsHome the path to validate, must not be {@code null}
     * @return error message if validation fails, {@link Optional#empty()} otherwise
     */
    @Nonnull
    public Optional<String> validateProductsHome(Path productsHome) {
        Preconditions.checkArgument(productsHome != null, "productsHome must not be null");

        // Relative paths are rejected before any file system access, so the later checks only ever
        // see absolute paths.
        if (!productsHome.isAbsolute()) {
            return Optional.of(IMessagesList.Messages.productsHomeIsNotAbsolute(productsHome));
        }

        if (Files.exists(productsHome) && !Files.isDirectory(productsHome)) {
            return Optional.of(IMessagesList.Messages.productsHomeIsNotDirectory(productsHome));
        }

        // File(URI) accepts only hierarchical "file" URIs, so a path from a non-default file
        // system fails here.
        try {
            //noinspection ResultOfObjectAllocationIgnored
            new File(productsHome.toUri());
        } catch (Exception e) {
            LOGGER.debug("Failed to create a File instance", e);
            return Optional.of(IMessagesList.Messages.productsHomeIsNotALocalDirectory(productsHome));
        }

        // Only the nearest existing ancestor is checked, and it must be a writable directory. If
        // that ancestor is a regular file, the message names that ancestor rather than
        // productsHome.
        for (Path p = productsHome; p != null; p = p.getParent()) {
            if (Files.exists(p)) {
                if (Files.isDirectory(p)) {
                    if (!Files.isWritable(p)) {
                        return Optional.of(IMessagesList.Messages.productsHomeIsNotWritable(productsHome));
                    }
                } else {
                    return Optional.of(IMessagesList.Messages.productsHomeIsNotDirectory(p));
                }

                // Once one existing ancestor passes, higher ancestors do not matter.
                break;
            } else if (p.getParent() == null) {
                // Reached only when even the root does not exist.
                return Optional.of(IMessagesList.Messages.productsHomeIsNotDirectory(productsHome));
            }
        }

        return Optional.empty();
    }

    /**
     * Calculates disk statistic about installing on the target system
     *
     * @param request request to complete
     * @return {@link DiskConsumption} containing data about installed and available disk space.
     * @throws InterruptedException if the current thread was interrupted while waiting
     */
    @Nonnull
    public DiskConsumption calculateDiskConsumption(DiskConsumptionRequest request) throws InterruptedException {
        final Path targetDir = request.getProductsHome();

        // A null or invalid target still gets its delta calculated, but the available size is
        // reported as zero.
        boolean productsHomeValid = null != targetDir && !validateProductsHome(targetDir).isPresent();

        ByteSize useableDiskSize = productsHomeValid
                ? getUseableDiskSpaceSize(targetDir)
                : ByteSize.fromBytes(BigInteger.ZERO);

        // Required disk consumption for success installation.
        BigInteger installationDeltaBytes = BigInteger.ZERO;

        // With no products requested, the delta stays zero and no components are counted.
        if (request.hasProductsToInstall()) {
            // Select products to install...
            final Set<ProductKey> productsToInstall = request.getProductsToInstall().stream()
                    .map(ProductInstallationDiskParams::getKey)
                    .collect(Collectors.toCollection(HashSet::new));

            // ...and remove already installed
            synchronized (centralInventory) {
                // The null check and the metadata read happen inside one synchronized block on the
                // inventory.
                if (centralInventory.getCurrentVersion() != null) {
                    centralInventory.getCurrentVersion().getMetadata()
                            .productsStream()
                            .map(IProduct::getKey)
                            .forEach(productsToInstall::remove);
                }
            }

            // At this point productsToInstall contains product identifiers to install...
            for (ProductKey productKey : productsToInstall) {
                // Only products not already installed reach here, so each product's own size is
                // counted once.
                DistroProductInfo productInfo = distroDataService.getProduct(productKey);
                installationDeltaBytes = installationDeltaBytes.add(productInfo.getOwnSize().toBytes());
            }

            // Build object to look up components
            ComponentsIndex componentsIndex = new ComponentsIndex(distroDataService);

            // This is a copy because the set is pruned and extended below.
            Set<ComponentKey> componentsToInstall = new HashSet<>(request.getComponentsToInstall());

            synchronized (centralInventory) {
                if (centralInventory.getCurrentVersion() != null) {
                    centralInventory.getCurrentVersion().getMetadata()
                            .componentsStream()
                            .map(IComponent::getKey)
                            .forEach(componentsToInstall::remove);
                }
            }

            // Among the requested singleton components with the same id, OS and architecture, only
            // the highest version is counted. For example, requesting X 1.0 and X 2.0 counts only
            // X 2.0. A requested key missing from the distro makes findComponentInfo throw.
            Set<ComponentKey> singletonsToInstall = new HashSet<>();

            //Getting the latest version of singleton components to install, collect rest of versions to remove set
            componentsToInstall.stream()
                    .filter(c -> componentsIndex.findComponentInfo(c).isSingleton())
                    .collect(Collectors.groupingBy(UnversionedComponentKey::new))
                    .forEach((__, singletons) -> {
                        // Removing from componentsToInstall is fine here because forEach runs over
                        // the already collected map, not over the live stream.
                        componentsToInstall.removeAll(singletons);
                        ComponentKey latest = Collections.max(singletons, ComponentKey.VERSION_DIFFERS_COMPARATOR);
                        singletonsToInstall.add(latest);
                    });

            synchronized (centralInventory) {
                // A requested singleton is dropped when an installed singleton matches it by
                // isSame with an equal or higher version. For example, with 2.0 installed, a
                // request for 1.5 adds nothing, while 3.0 is counted.
                if (centralInventory.getCurrentVersion() != null) {
                    centralInventory.getCurrentVersion().getMetadata()
                            .componentsStream()
                            .filter(c -> c.getInclusionType().equals(InclusionType.SINGLETON))
                            .map(IComponent::getKey)
                            .forEach(installed -> singletonsToInstall.removeIf(singletonKey ->
                                    singletonKey.isSame(installed)
                                            && singletonKey.getVersion().compareTo(installed.getVersion()) <= 0
                            ));
                }
            }

            componentsToInstall.addAll(singletonsToInstall);

            // The index holds the installer entry only when isDistroExists() is true.
            if (installerAnalyzer.haveToInstallInstaller()) {
                componentsToInstall.add(distroDataService.getDistroInfo().getInstaller().getComponentKey());
            }

            // At this point componentsToInstall contains component identifiers to install...
            for (ComponentKey componentKey : componentsToInstall) {
                ComponentInfo selectedComponent = componentsIndex.findComponentInfo(componentKey);
                // Sizes are summed as BigInteger, so large totals cannot overflow.
                installationDeltaBytes = installationDeltaBytes.add(selectedComponent.getSize().toBytes());
            }
        }

        // The delta is reported alongside the free space without comparing the two.
        return new DiskConsumption(ByteSize.fromBytes(installationDeltaBytes), useableDiskSize);
    }

    /**
     * Index component identifiers to components to easily look up requested components.
     */
    private static final class ComponentsIndex {
        private Map<ComponentKey, ComponentInfo> componentInfos = new HashMap<>();

        ComponentsIndex(IDistroDataService distroDataService) {
            if (distroDataService.isDistroExists()) {
                InstallerComponent installerComponent = distroDataService.getDistroInfo().getInstaller();
                componentInfos.put(installerComponent.getComponentKey(), installerComponent);
            }

            // A duplicate component key keeps the last product's entry, and can replace the
            // installer entry.
            distroDataService.getProducts()
                    .forEach(pi -> pi.getAllComponents()
                            .forEach(ci -> componentInfos.put(ci.getComponentKey(), ci)));
        }

        @Nonnull
        ComponentInfo findComponentInfo(ComponentKey componentKey) {
            ComponentInfo componentInfo = componentInfos.get(componentKey);
            // An unknown key fails with IllegalArgumentException instead of returning null.
            Preconditions.checkArgument(componentInfo != null, "component %s does not exist in distro", componentKey);
            return componentInfo;
        }
    }

    /**
     * Unversioned component identifier, used to group components to evaluate singletons.
     */
    private static final class UnversionedComponentKey {
        /**
         * The version is deliberately left out, so keys differing only by version compare equal.
         */
        private final String id;
        private final OsType osType;
        private final Architecture architecture;

        UnversionedComponentKey(ComponentKey componentKey) {
            this.id = componentKey.getId();
            this.osType = componentKey.getOsType();
            this.architecture = componentKey.getArchitecture();
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            UnversionedComponentKey that = (UnversionedComponentKey) o;
            // OS type and architecture are compared by identity, which assumes they are enums.
            return Objects.equals(id, that.id) &&
                    osType == that.osType &&
                    architecture == that.architecture;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, osType, architecture);
        }
    }
}
