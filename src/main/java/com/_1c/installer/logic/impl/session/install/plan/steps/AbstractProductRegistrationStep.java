/*
 * Writes the distro description of one product and a requested set of its components into an
 * editable inventory version. registerProduct copies the product's logo, localizations, file
 * metadata, shortcuts, URI schemes and macOS applications. registerProductComponents first orders
 * the requested keys so that dependencies come before dependents. It then registers each
 * component, records planned installs and singleton removals in the shared step context, and
 * finally links dependencies among all the components it touched. The product must already exist
 * under the current distro in the editing version; otherwise ordering fails with
 * IllegalStateException.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.InventoryDataMapper;
import com._1c.installer.logic.impl.session.install.plan.steps.base.AbstractContextAwareStep;
import com._1c.installer.model.distro.component.ComponentRingModule;
import com._1c.installer.model.distro.file.FileInfo;
import com._1c.installer.model.distro.macos.MacosApplicationInfo;
import com._1c.installer.model.distro.net.UriSchemeInfo;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.installer.model.distro.shortcut.ShortcutInfo;
import com._1c.packaging.inventory.FileType;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IComponentInstallationValidationResult;
import com._1c.packaging.inventory.IMutableComponent;
import com._1c.packaging.inventory.IMutableInventoryVersion;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.inventory.RingModuleInfo;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Base class for steps, performing registrations on the product/components level.
 * Containing common methods and logic
 */
abstract class AbstractProductRegistrationStep extends AbstractContextAwareStep<InstallProductStep.Context> {
    protected final CentralInventory centralInventory;
    /**
     * Source of distro product and component descriptions, looked up by key; the shortcut, URI
     * scheme, macOS and dependency helpers re-read it rather than taking info objects as
     * arguments.
     */
    protected final IDistroDataService distroDataService;
    protected final String productName;

    protected AbstractProductRegistrationStep(String stepDescription,
                                              boolean rollbackable,
                                              CentralInventory centralInventory,
                                              String productName,
                                              IDistroDataService distroDataService) {
        super(stepDescription, rollbackable);
        this.centralInventory = centralInventory;
        this.productName = productName;
        this.distroDataService = distroDataService;
    }

    /**
     * Register components (key, attributes, localization, dependencies, ..) into the inventory.
     */
    protected void registerProductComponents(
        IMutableInventoryVersion editingVersion,
        DistroProductInfo productInfo,
        IMutableProduct product,
        Set<ComponentKey> componentsToInstall
    ) throws InterruptedException {
        // Component info is read from productInfo but written into product, so a key mismatch
        // fails fast with IllegalArgumentException before anything is changed.
        Preconditions.checkArgument(productInfo.getProductKey().equals(product.view().getKey()),
            "Distro and inventory keys must be equal");

        // Holds every component the product ends up with for this request, including
        // already-present duplicates, so setDependencies can link all of them.
        Set<IMutableComponent> productComponents = new HashSet<>();
        // Dependencies come before dependents in this order, so planToInstall is called
        // dependency-first.
        for (ComponentKey componentKey : componentsOrderedByDependency(editingVersion, product.view().getKey(), componentsToInstall)) {
            // Thread.interrupted also clears the flag; the check runs once per component, so
            // components registered before the interrupt stay in the editing version.
            if (Thread.interrupted()) {
                throw new InterruptedException(IMessagesList.Messages.productComponentsRegistrationInterrupted());
            }

            DistroComponentInfo componentInfo = productInfo.getComponent(componentKey);
            InclusionType inclusionType = InventoryDataMapper.convertInclusionType(componentInfo.getInclusionType());
            IMutableComponent.IRequiredAttributes attrs = IMutableComponent.attributesBuilder()
                .inclusionType(inclusionType)
                .required(componentInfo.isRequired())
                .size(componentInfo.getSize())
                .build();

            IComponentInstallationValidationResult validationResult = product.canInstallComponent(componentKey, attrs);
            // An identical component is already registered: it is kept only as a
            // dependency-linking target, with no new attributes, files or install plan.
            if (validationResult.getDuplicate().isPresent()) {
                productComponents.add(product.getMutableComponent(componentKey).get());
                continue;
            }

            // The lookup runs before installComponentIfAbsent so it sees the singleton with the
            // same id and architecture that was registered earlier, whatever its version.
            Optional<ComponentKey> oldSingletonComponentKey = Optional.empty();
            if (InclusionType.SINGLETON.equals(inclusionType)) {
                oldSingletonComponentKey = getSingletonComponentKey(editingVersion, componentKey.getId(), componentKey.getArchitecture());
            }

            IMutableComponent component = product.installComponentIfAbsent(componentKey, attrs);
            productInfo.getGroup(componentKey)
                    .ifPresent(
                        g -> {
                            component.setGroupName(g.getId());
                            componentInfo.getLanguages().forEach(
                                lang -> g.getLocalization(lang).ifPresent(cgl -> component.setGroupNameLocalization(lang, cgl.getName()))
                            );
                        }
                    );
            if (!component.view().getKey().equals(componentKey)) {
                // means that installComponentIfAbsent returned old component with different version
                // that already exists, thus skipping this one
                continue;
            }
            productComponents.add(component);

            // Attributes, the install plan, localizations and files are applied only to a
            // component that was actually added under the requested key.
            setAttributes(componentInfo, component);
            context.planToInstall(componentKey);

            if (InclusionType.SINGLETON.equals(inclusionType)) {
                oldSingletonComponentKey.ifPresent(oldSingleton -> {
                    // The same key means the existing singleton is this component, so nothing is
                    // removed; a different key (for example another version) is scheduled for
                    // removal.
                    if (!oldSingleton.equals(componentKey)) {
                        context.planToRemove(oldSingleton);
                    }
                });
            }

            // Every component language registers its locale, even when the component has no
            // localization for it.
            componentInfo.getLanguages().forEach(
                lang -> {
                    // Registering the locale in the inventory metadata
                    editingVersion.getMutableMetadata().registerLocale(lang);

                    // Localized {name,description} fields
                    componentInfo
                        .findLocalization(lang)
                        .ifPresent(
                            loc -> {
                                component.setNameLocalization(lang, loc.getName());
                                component.setDescriptionLocalization(lang, loc.getDescription());
                            }
                        );
                }
            );

            for (FileInfo componentFile : componentInfo.getFiles()) {
                FileType type = componentFile.isExecutable() ? FileType.EXECUTABLE : FileType.NONEXECUTABLE;
                component.addFileMeta(componentFile.getPath(), componentFile.getSha1(), type, componentFile.isModifiable());
            }

            // Each helper looks the component up again in distro data by its own product and
            // component keys.
            registerShortcuts(component);
            registerUriSchemes(component);
            registerMacosApplications(component);
        }

        // Setup component dependencies
        setDependencies(productComponents, product);
    }

    /**
     * Register product information (product key, attributes, localization, ..) into the inventory.
     */
    protected void registerProduct(IMutableInventoryVersion editingVersion,
                                   DistroProductInfo productInfo,
                                   IMutableProduct product) {
        // Sets product-level data only; components are handled by registerProductComponents.
        product.setLogoImagePath(productInfo.getLogoImagePath());

        // Locales are registered for every product language, including those without a
        // localization entry.
        for (String lang : productInfo.getLanguages()) {
            // Registering the locale in the inventory metadata
            editingVersion.getMutableMetadata().registerLocale(lang);

            // Product localized {name,description,vendor} fields
            productInfo
                .findLocalization(lang)
                .ifPresent(
                    loc -> {
                        product.setNameLocalization(lang, loc.getName());
                        product.setDescriptionLocalization(lang, loc.getDescription());
                        product.setVendorLocalization(lang, loc.getVendor());
                    }
                );
        }

        for (FileInfo productFile : productInfo.getFiles()) {
            FileType type = productFile.isExecutable() ? FileType.EXECUTABLE : FileType.NONEXECUTABLE;
            product.addFileMeta(productFile.getPath(), productFile.getSha1(), type, productFile.isModifiable());
        }

        registerShortcuts(product);
        registerUriSchemes(product);
        registerMacosApplications(product);
    }

    private void registerShortcuts(IMutableProduct product) {
        List<ShortcutInfo> shortcutInfos = distroDataService.getProduct(product.view().getKey()).getShortcuts();
        // The known folder is stored by its enum constant name.
        shortcutInfos.forEach(si -> product.addShortcutFileMeta(si.getKnownFolder().name(), si.getPath()));
    }

    private void registerShortcuts(IMutableComponent component) {
        ComponentKey ck = component.view().getKey();
        ProductKey pk = component.view().getProductKey();

        List<ShortcutInfo> shortcuts = distroDataService.getProduct(pk).getComponent(ck).getShortcuts();
        shortcuts.forEach(si -> component.addShortcutFileMeta(si.getKnownFolder().name(), si.getPath()));
    }

    private void registerUriSchemes(IMutableProduct product) {
        List<UriSchemeInfo> uriSchemeInfos = distroDataService.getProduct(product.view().getKey()).getUriSchemes();
        uriSchemeInfos.forEach(usi -> product.addUriSchemeFileMeta(usi.getProtocol()));
    }

    private void registerUriSchemes(IMutableComponent component) {
        ComponentKey ck = component.view().getKey();
        ProductKey pk = component.view().getProductKey();

        List<UriSchemeInfo> uriSchemes = distroDataService.getProduct(pk).getComponent(ck).getUriSchemes();
        uriSchemes.forEach(usi -> component.addUriSchemeFileMeta(usi.getProtocol()));
    }

    private void registerMacosApplications(IMutableProduct product) {
        List<MacosApplicationInfo> macosApps = distroDataService.getProduct(product.view().getKey()).getMacosApplications();
        macosApps.forEach(mai -> product.setMacosApplicationFileMeta(mai.getPath()));
    }

    private void registerMacosApplications(IMutableComponent component) {
        ComponentKey ck = component.view().getKey();
        ProductKey pk = component.view().getProductKey();

        List<MacosApplicationInfo> macosApps = distroDataService.getProduct(pk).getComponent(ck).getMacosApplications();
        macosApps.forEach(mai -> component.setMacosApplicationFileMeta(mai.getPath()));
    }

    /**
     * For each component, its dependency keys come from distro data. A singleton dependency is
     * resolved by id and architecture among the product's components, so another version already
     * in the product satisfies it. Other dependencies need an exact key match. A missing target
     * throws IllegalStateException.
     */
    private void setDependencies(Set<IMutableComponent> mutableComponents, IMutableProduct product) {
        for (IMutableComponent mutableComponent : mutableComponents) {
            DistroProductInfo productInfo = distroDataService.getProduct(mutableComponent.view().getProductKey());

            ComponentKey componentKey = mutableComponent.view().getKey();
            for (ComponentKey dependency : productInfo.getComponent(componentKey).getDependencies()) {
                DistroComponentInfo dependencyComponent = productInfo.getComponent(dependency);
                boolean isSingleton = dependencyComponent.getInclusionType().equals(
                    com._1c.installer.model.distro.component.InclusionType.SINGLETON
                );
                IMutableComponent targetDependencyComponent;
                if (isSingleton) {
                    targetDependencyComponent =
                        getSingletonMutableComponent(product, dependency.getId(), dependency.getArchitecture())
                            .orElseThrow(
                                illegalState("component not found: " + dependency)
                            );
                        mutableComponent.addDependencyIfAbsent(targetDependencyComponent);
                } else {
                    targetDependencyComponent = product
                        .getMutableComponent(dependency)
                        .orElseThrow(
                            illegalState("component not found: " + dependency)
                        );
                    mutableComponent.addDependencyIfAbsent(targetDependencyComponent);
                }
            }
        }
    }

    /**
     * Environment paths are written first, then ring modules; both replace the component's lists
     * with ones built from distro data.
     */
    private void setAttributes(DistroComponentInfo componentInfo, IMutableComponent component) {
        setPaths(componentInfo, component);
        setRingModules(componentInfo, component);
    }

    private void setRingModules(DistroComponentInfo componentInfo, IMutableComponent component) {
        List<RingModuleInfo> ringModules = new ArrayList<>();
        for (ComponentRingModule ringModule : componentInfo.getRingModules()) {
            // The ring module file string becomes a Path as is, without the normalization that
            // setPaths applies.
            Path path = Paths.get(ringModule.getFile());
            RingModuleInfo info = new RingModuleInfo(ringModule.getName(), path);
            ringModules.add(info);
        }
        component.setRingModules(ringModules);
    }

    private void setPaths(DistroComponentInfo componentInfo, IMutableComponent component) {
        final List<Path> resolvedPaths = new ArrayList<>();
        for (String path: componentInfo.getEnvPaths()) {
            // normalize drops "." and resolvable ".." segments, so "bin/./../lib" is stored as
            // "lib".
            resolvedPaths.add(Paths.get(path).normalize());
        }
        component.setPaths(resolvedPaths);
    }

    private List<ComponentKey> componentsOrderedByDependency(
        IMutableInventoryVersion editingVersion,
        ProductKey productKey,
        Set<ComponentKey> componentsToInstall
    ) throws InterruptedException {
        // The product is looked up under the distro currently served by distroDataService, not
        // under any distro.
        DistroKey distroKey = distroDataService.getDistroInfo().getDistroKey();
        IProduct currentProductView = editingVersion.view().getMetadata()
            .findDistro(distroKey)
            .orElseThrow(illegalState("distro not found: " + distroKey))
            .findProduct(productKey)
            .orElseThrow(illegalState("product not found: " + productKey));

        // Components already in the inventory count as satisfied dependencies even when they are
        // not being installed now.
        Set<ComponentKey> installedComponents = currentProductView.getComponents().stream()
            .map(IComponent::getKey)
            .collect(Collectors.toSet());

        // Copied because fillSatisfied removes keys from it as they are ordered.
        final Set<ComponentKey> toInstall = new HashSet<>(componentsToInstall);
        List<ComponentKey> result = new ArrayList<>(toInstall.size());
        fillSatisfied(installedComponents, toInstall, result, productKey);
        return result;
    }

    /**
     * Each pass moves every component whose dependencies are all either already in result or
     * installed. Because result grows during a pass, a component can follow a dependency placed
     * earlier in the same pass. Example with nothing installed, A needs B, B needs C, and hash
     * order A, B, C: pass 1 adds only C, pass 2 adds B, pass 3 adds A, giving C, B, A. Recursion
     * depth is at most the number of passes.
     */
    private void fillSatisfied(
        Set<ComponentKey> installedComponents,
        Set<ComponentKey> toInstall,
        List<ComponentKey> result,
        ProductKey productKey
    ) {
        DistroProductInfo productInfo = distroDataService.getProduct(productKey);
        int unsatisfiedComponentsCount = toInstall.size();
        for (Iterator<ComponentKey> it = toInstall.iterator(); it.hasNext();) {
            ComponentKey componentKey = it.next();
            Set<ComponentKey> dependencies = productInfo.getComponent(componentKey).getDependencies();
            if (dependencies.isEmpty()) {
                // if there are no dependencies, add it to the result right away
                result.add(componentKey);
                it.remove();
                continue;
            }

            long depsInList = dependencies.stream()
                .filter(ck -> result.contains(ck) || installedComponents.contains(ck))
                .count();

            if (depsInList == dependencies.size()) {
                result.add(componentKey);
                it.remove();
            }
        }

        // A pass that moves nothing means a cycle, or a dependency that is neither installed nor
        // requested; this throws IllegalStateException instead of recursing forever.
        Preconditions.checkState(
            toInstall.size() < unsatisfiedComponentsCount,
            "Cannot satisfy all dependencies. It looks like a misconfiguration on previous steps."
        );

        if (!toInstall.isEmpty()) {
            fillSatisfied(installedComponents, toInstall, result, productKey);
        }
    }

    /**
     * Matches on id and architecture only, ignoring version, and returns the first match in the
     * product view's iteration order.
     */
    private Optional<IMutableComponent> getSingletonMutableComponent(IMutableProduct product, String componentId,
        Architecture arch) {
        for (IComponent component : product.view().getComponents()) {
            if (component.getKey().getId().equals(componentId) && component.getKey().getArchitecture().equals(arch)) {
                return product.getMutableComponent(component.getKey());
            }
        }

        return Optional.empty();
    }

    /**
     * Searches components across the whole inventory metadata, not just this product; with several
     * matches, findAny may return any of them.
     */
    private Optional<ComponentKey> getSingletonComponentKey(IMutableInventoryVersion editingVersion, String id, Architecture arch) {
        return editingVersion.getMutableMetadata().view().componentsStream()
            .filter(c -> c.getId().equals(id))
            .filter(c -> c.getArch().equals(arch))
            .filter(c -> InclusionType.SINGLETON.equals(c.getInclusionType()))
            .findAny().map(IComponent::getKey);
    }

    @Nonnull
    private Supplier<IllegalStateException> illegalState(String message) {
        // Returned as a Supplier so the exception is only built when the Optional is empty.
        return () -> new IllegalStateException(
            message
        );
    }
}
