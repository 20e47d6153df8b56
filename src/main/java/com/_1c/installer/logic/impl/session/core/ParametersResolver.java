/*
 * Fills "#{...}" placeholders in text templates with values from a product key, a component key,
 * or both. Ids, versions and architectures come straight from the keys. Names are looked up in the
 * distro first, then in the central inventory's current version, and otherwise fall back to the
 * key id. Home directories are built from the products home, which is read once from the
 * inventory's editing version and then cached. Callers can pass keys directly or wrap them in a
 * context from the three factory methods, which resolve then unwraps.
 */
package com._1c.installer.logic.impl.session.core;

import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.session.IParametersResolver;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInventoryMeta;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.IMutableInventoryVersion;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Allows to resolve session parameters.
 */
public final class ParametersResolver implements IParametersResolver
{

    /**
     * Guards the lazy first read of productsHome.
     */
    private final Object lock = new Object();

    @Inject
    private IDistroDataService distro;

    @Inject
    private CentralInventory inventory;

    @Inject
    @Named("InstallerLocale")
    private Locale locale;

    @Inject
    private CentralInventory centralInventory;

    @GuardedBy("lock")
    private volatile Path productsHome;

    /**
     * Resolves a String template such as "#{product.name}", "#{component.version}" with real values using the given keys.
     * <p>
     * Product's parameters are resolved when productKey is not null, component's parameters when componentKey is not
     * null. Names are looked up in the distro first, then in the installed products on the computer. Resolving the
     * component's name needs a productKey unless the component is the installer itself.
     * </p>
     *
     * @param productKey product's parameters will be used in the template resolution
     * @param componentKey component's parameters
     * @param template String template with parameters in format "#{product.name}", "#{component.version}"
     *
     * @return string with the template resolved, or the template as is if it is null, empty or has no parameters
     */
    @Nullable
    @Override
    public String resolve(@Nullable ProductKey productKey, @Nullable ComponentKey componentKey, @Nullable String template)
    {
        // Null and empty templates, and templates without "#{", are returned unchanged without any
        // lookup.
        if (Strings.isNullOrEmpty(template) || !template.contains("#{"))
            return template;

        String ret = template;

        if (productKey != null)
        {
            // Each replace works on the whole string, so every occurrence of a placeholder is
            // replaced, and placeholders with unknown names are left as they are. For example,
            // "#{product.id}-#{product.version}" with id "p" and a version whose string form is
            // 1.2.3 becomes "p-1.2.3".
            ret = template.replace("#{product.id}", productKey.getId());
            ret = ret.replace("#{product.version}", productKey.getVersion().toString());
            ret = ret.replace("#{product.arch}", productKey.getArchitecture().getName());

            // The name and the home need lookups, so they run only when their placeholder is
            // present.
            if (ret.contains("#{product.name}"))
                ret = ret.replace("#{product.name}", getProductName(productKey));

            if (ret.contains("#{product.home}"))
            {
                // On first use getProductsHome fails with IllegalStateException if the inventory
                // has no editing version.
                final Path targetDir = InstalledFilesLayout.getProductDir(getProductsHome(), productKey);
                ret = ret.replace("#{product.home}", targetDir.toString());
            }
        }
        if (componentKey != null)
        {
            ret = ret.replace("#{component.id}", componentKey.getId());
            ret = ret.replace("#{component.version}", componentKey.getVersion().toString());
            ret = ret.replace("#{component.arch}", componentKey.getArchitecture().getName());

            // With a null productKey this throws IllegalArgumentException, unless the component id
            // is the installer's.
            if (ret.contains("#{component.name}"))
                ret = ret.replace("#{component.name}", getComponentName(productKey, componentKey));

            if (ret.contains("#{component.home}"))
            {
                final Path targetDir = InstalledFilesLayout.getComponentDir(getProductsHome(), componentKey);
                ret = ret.replace("#{component.home}", targetDir.toString());
            }
        }
        return ret;
    }

    @Nullable
    @Override
    public String resolve(IParametersResolver.IResolutionContext ctx, @Nullable String template)
    {
        // Because of this cast, the context must come from one of this class's factory methods;
        // any other implementation fails with ClassCastException.
        final ResolutionContext internalCtx = (ResolutionContext)ctx;
        return resolve(internalCtx.productKey, internalCtx.componentKey, template);
    }

    @Nonnull
    @Override
    public IParametersResolver.IResolutionContext productContext(ProductKey productKey)
    {
        return new ResolutionContext(productKey, null);
    }

    @Nonnull
    @Override
    public IParametersResolver.IResolutionContext componentContext(ProductKey productKey, ComponentKey componentKey)
    {
        return new ResolutionContext(productKey, componentKey);
    }

    @Nonnull
    @Override
    public IParametersResolver.IResolutionContext InstallerComponentContext(ComponentKey componentKey)
    {
        // The product key stays null, so "#{component.name}" resolves only for the installer
        // component.
        return new ResolutionContext(null, componentKey);
    }

    /**
     * Returns component's name to use it in installer parameters like "#{component.name}". Should not be null, returns
     * component's key id if the component's name cannot be found.
     *
     * @param productKey product's key of the component
     * @param componentKey component's key
     */
    @Nonnull
    private String getComponentName(@Nullable ProductKey productKey, ComponentKey componentKey)
    {
        // The installer component gets its fixed id as its name without any lookup, which lets it
        // resolve without a product key.
        if ("1c-enterprise-installer".equals(componentKey.getId()))
            return "1c-enterprise-installer";

        Preconditions.checkArgument(productKey != null, "cannot find component name with null productKey");

        String name = null;
        DistroComponentInfo distroComponentInfo = findDistroComponent(productKey, componentKey);
        if (distroComponentInfo != null)
            name = distroComponentInfo.getDisplayName();

        // An empty display name from the distro is not null. In that case the inventory is skipped
        // and the id fallback below applies.
        if (name == null)
        {
            IComponent installedComponent = findInstalledComponent(productKey, componentKey);
            if (installedComponent != null)
                name = installedComponent.getName(locale.getLanguage());
        }

        if (Strings.isNullOrEmpty(name))
            name = componentKey.getId();
        return name;
    }

    /**
     * Returns product's name to use it in installer parameters like "#{product.name}". Should not be null, returns
     * product's key id if the product's name cannot be found.
     *
     * @param productKey product's key
     */
    @Nonnull
    private String getProductName(ProductKey productKey)
    {
        String name = null;
        DistroProductInfo distroProductInfo = findDistroProduct(productKey);
        if (distroProductInfo != null)
            name = distroProductInfo.getDisplayName();

        if (name == null)
        {
            IProduct installedProduct = findInstalledProduct(productKey);
            if (installedProduct != null)
                name = installedProduct.getName(locale.getLanguage());
        }

        if (Strings.isNullOrEmpty(name))
            name = productKey.getId();
        return name;
    }

    @Nullable
    private IComponent findInstalledComponent(ProductKey productKey, ComponentKey componentKey)
    {
        synchronized (centralInventory)
        {
            final IInventoryVersion currentVersion = inventory.getCurrentVersion();
            if (currentVersion == null)
            {
                // Without a current inventory version there is no installed component to name.
                return null;
            }

            // Metadata is loaded for the locale's language. The component must match both its own
            // key and the owning product key, so the same component key under another product is
            // not found.
            final IInventoryMeta meta = currentVersion.getMetadataUninterruptibly(locale.getLanguage());
            return meta.componentsStream()
                .filter(c -> c.getKey().equals(componentKey) && c.getProductKey().equals(productKey))
                .findAny()
                .orElse(null);
        }
    }

    @Nullable
    private DistroComponentInfo findDistroComponent(ProductKey productKey, ComponentKey componentKey)
    {
        DistroProductInfo product = findDistroProduct(productKey);
        // Components are searched only when the product itself is in the distro. When several
        // match, the first in the set's iteration order is taken.
        if (product != null)
        {
            Set<DistroComponentInfo> components = distro.findDistroComponentInfos(productKey, componentKey.getId(),
                componentKey.getVersion().toString());
            if (!components.isEmpty())
                return components.iterator().next();
        }
        return null;
    }

    @Nullable
    private IProduct findInstalledProduct(ProductKey productKey)
    {
        synchronized (centralInventory)
        {
            final IInventoryVersion currentVersion = inventory.getCurrentVersion();
            if (currentVersion == null)
            {
                return null;
            }

            final IInventoryMeta meta = currentVersion.getMetadataUninterruptibly(locale.getLanguage());
            return meta.productsStream().filter(p -> p.getKey().equals(productKey)).findAny().orElse(null);
        }
    }

    @Nullable
    private DistroProductInfo findDistroProduct(ProductKey productKey)
    {
        // Without a distro this returns null, and the name falls through to the installed product
        // lookup.
        if (distro.isDistroExists())
        {
            Set<DistroProductInfo> distroProductInfos = distro.findDistroProductInfos(productKey.getId(),
                productKey.getVersion().toString(), productKey.getArchitecture().toString());
            if (!distroProductInfos.isEmpty())
                return distroProductInfos.iterator().next();
        }
        return null;
    }

    @Nonnull
    private Path getProductsHome()
    {
        synchronized (lock)
        {
            // The products home is read at most once, while this lock is held. The inventory
            // monitor is taken inside this lock, in the same order as in
            // InstallerComponentVersionsAnalyzer.
            if (productsHome == null)
                synchronized (centralInventory)
                {
                    final IMutableInventoryVersion editingVersion = centralInventory.getEditingVersion();
                    // The home comes from the editing version, so the first use needs the
                    // inventory to have one.
                    Preconditions.checkState(editingVersion != null, "There is no editing inventory version");
                    productsHome = editingVersion.getMutableMetadata().view().getProductsHome();
                }
        }
        return productsHome;
    }

    /**
     * Immutable pair of keys carried from the factory methods to resolve; either key may be null.
     */
    private static final class ResolutionContext implements IResolutionContext
    {

        private final ProductKey productKey;
        private final ComponentKey componentKey;

        private ResolutionContext(@Nullable ProductKey productKey, @Nullable ComponentKey componentKey)
        {

            this.productKey = productKey;
            this.componentKey = componentKey;
        }

        @Nullable
        public ProductKey getProductKey()
        {
            return productKey;
        }

        @Nullable
        public ComponentKey getComponentKey()
        {
            return componentKey;
        }
    }
}
