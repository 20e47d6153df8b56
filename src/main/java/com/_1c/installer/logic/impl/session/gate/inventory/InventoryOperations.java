/*
 * Answers lookup and existence questions about an inventory version's metadata. Each query first
 * asks the version to load the snapshots or attributes it needs, then streams components or
 * products from its metadata. Shortcut, URI scheme and macOS application checks run in three
 * stages, products, then components, then the installer component if any, and return at the first
 * hit, so component data is loaded only when no product matched. Small visitor classes do the
 * matching, each recording whether any visited entry equals its target.
 */
package com._1c.installer.logic.impl.session.gate.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.installer.logic.session.IParametersResolver;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInstalledMacosApplicationsContainer;
import com._1c.packaging.inventory.IInstalledMacosApplicationsVisitor;
import com._1c.packaging.inventory.IInstalledShortcutsContainer;
import com._1c.packaging.inventory.IInstalledShortcutsVisitor;
import com._1c.packaging.inventory.IInstalledUriSchemesContainer;
import com._1c.packaging.inventory.IInstalledUriSchemesVisitor;
import com._1c.packaging.inventory.IInventory;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.IMutableInventoryVersion;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

public final class InventoryOperations implements IInventoryOperations
{
	/**
	 * Its language code picks the localized metadata that findComponent and findProduct stream.
	 */
	@Inject
	@Named("InstallerLocale")
	private Locale locale;

	/**
	 * Supplies resolution contexts for products and components and resolves stored shortcut paths
	 * against them.
	 */
	@Inject
	private IParametersResolver resolver;

	@Override
	public boolean componentExistsInCurrent(IInventory inventory, ComponentKey componentKey)
	{
		IInventoryVersion version = inventory.getCurrentVersion();
		// An inventory with no current version reports false instead of failing.
		return version != null && version.getMetadataUninterruptibly().componentExists(componentKey);
	}

	@Nonnull
	@Override
	public Path getEditingProductsHome(IInventory inventory)
	{
		IMutableInventoryVersion version = inventory.getEditingVersion();
		Preconditions.checkState(version != null, "There is no editing inventory version");

		return version.getMutableMetadata().view().getProductsHome();
	}

	@Nonnull
	@Override
	public Path getCurrentProductsHome(IInventory inventory)
	{
		IInventoryVersion version = inventory.getCurrentVersion();
		// Unlike componentExistsInCurrent, a missing current version here is an error, thrown by
		// checkState as IllegalStateException.
		Preconditions.checkState(version != null, "There is no current inventory version");

		return version.getMetadataUninterruptibly().getProductsHome();
	}

	@Nonnull
	@Override
	public Optional<IComponent> findComponent(IInventoryVersion version, ComponentKey componentKey)
	{
		version.loadComponentSnapshotsUninterruptibly();
		version.loadComponentAttributesUninterruptibly();

		// The loads above run first so the returned component has snapshots and attributes; if
		// keys repeated, findAny could return any of the matches.
		return version.getMetadataUninterruptibly(locale.getLanguage())
				.componentsStream()
				.filter(c -> c.getKey().equals(componentKey))
				.findAny();
	}

	@Nonnull
	@Override
	public Optional<IProduct> findProduct(IInventoryVersion version, ProductKey productKey)
	{
		version.loadProductSnapshotsUninterruptibly();

		return version.getMetadataUninterruptibly(locale.getLanguage())
				.productsStream()
				.filter(p -> p.getKey().equals(productKey))
				.findAny();
	}

	@Override
	public boolean isRingModuleExist(IInventoryVersion version, String moduleName, Architecture arch,
			SemanticVersion targetVersion)
	{
		version.loadComponentAttributesUninterruptibly();

		// Both sides are truncated before comparing, so any two versions whose truncated forms are
		// equal match; the architecture must then be identical and one ring module must carry
		// exactly moduleName.
		return version.getMetadataUninterruptibly().componentsStream()
				.filter(c -> c.getVersion().truncate().equals(targetVersion.truncate()))
				.filter(c -> c.getArch() == arch)
				.anyMatch(c -> hasRingModule(c, moduleName));
	}

	@Override
	public boolean isShortcutExist(IInventoryVersion version, String knownFolderName, String path)
	{
		// Products come first, each shortcut resolved in its own product's context; component data
		// is loaded only if no product had the shortcut.
		version.loadProductSnapshotsUninterruptibly();
		boolean found = version.getMetadataUninterruptibly().productsStream()
				.anyMatch((product) -> findShortcut(product, knownFolderName, path,
						resolver.productContext(product.getKey())));
		if (found)
		{
			return true;
		}

		version.loadComponentSnapshotsUninterruptibly();
		version.loadComponentAttributesUninterruptibly();
		found = version.getMetadataUninterruptibly().componentsStream()
				.anyMatch((component) -> findShortcut(component, knownFolderName, path,
						resolver.componentContext(component.getProductKey(), component.getKey())));
		if (found)
		{
			return true;
		}

		// The installer component is optional; when it is absent, orElse(false) makes this last
		// stage report no match.
		found = version.getMetadataUninterruptibly().getInstallerComponent()
				.map((installerComponent) -> findShortcut(installerComponent, knownFolderName, path,
						resolver.InstallerComponentContext(installerComponent.getKey())))
				.orElse(false);

		return found;
	}

	@Override
	public boolean isUriSchemeExist(IInventoryVersion version, String protocol)
	{
		// Protocols need no resolution context, so each stage passes the protocol straight to a
		// SchemeFinder.
		version.loadProductSnapshotsUninterruptibly();
		boolean found = version.getMetadataUninterruptibly().productsStream()
				.anyMatch((product) -> findScheme(product, protocol));
		if (found)
		{
			return true;
		}

		version.loadComponentSnapshotsUninterruptibly();
		version.loadComponentAttributesUninterruptibly();
		found = version.getMetadataUninterruptibly().componentsStream()
				.anyMatch((component) -> findScheme(component, protocol));
		if (found)
		{
			return true;
		}

		found = version.getMetadataUninterruptibly().getInstallerComponent()
				.map((installerComponent) -> findScheme(installerComponent, protocol))
				.orElse(false);

		return found;
	}

	@Override
	public boolean isMacosApplicationExist(IInventoryVersion version, String path)
	{
		// Same three stages as isUriSchemeExist, with the path compared as an exact string.
		version.loadProductSnapshotsUninterruptibly();
		boolean found = version.getMetadataUninterruptibly().productsStream()
			.anyMatch((product) -> findMacosApp(product, path));
		if (found)
		{
			return true;
		}

		version.loadComponentSnapshotsUninterruptibly();
		version.loadComponentAttributesUninterruptibly();
		found = version.getMetadataUninterruptibly().componentsStream()
			.anyMatch((component) -> findMacosApp(component, path));
		if (found)
		{
			return true;
		}

		found = version.getMetadataUninterruptibly().getInstallerComponent()
			.map((installerComponent) -> findMacosApp(installerComponent, path))
			.orElse(false);

		return found;
	}

	private boolean hasRingModule(IComponent component, String moduleName)
	{
		// String.equals makes the name match exact and case-sensitive.
		return component.getRingModules().stream()
				.anyMatch(m -> m.getName().equals(moduleName));
	}

	private boolean findShortcut(IInstalledShortcutsContainer ownerComponent, String knownFolderName, String path,
			IParametersResolver.IResolutionContext resolutionContext)
	{
		// The finder resolves each stored relative path with this owner's context before
		// comparing, so path must already be in resolved form.
		final ShortcutFinder finder = new ShortcutFinder(knownFolderName, path,
				relativeRegistryPath -> resolver.resolve(resolutionContext, relativeRegistryPath));
		// The container drives the walk and calls visit per entry; a fresh finder per container
		// keeps one owner's result from leaking into the next.
		ownerComponent.forEachShortcut(finder);
		return finder.isFound();
	}

	private boolean findScheme(IInstalledUriSchemesContainer ownerComponent, String protocol)
	{
		final SchemeFinder finder = new SchemeFinder(protocol);
		ownerComponent.forEachUriScheme(finder);
		return finder.isFound();
	}

	private boolean findMacosApp(IInstalledMacosApplicationsContainer ownerComponent, String path)
	{
		final MacosAppsFinder finder = new MacosAppsFinder(path);
		ownerComponent.forEachMacosApplication(finder);
		return finder.isFound();
	}

	/**
	 * Matches an entry whose known folder equals the given one and whose relative path, once
	 * resolved, equals the resolved path.
	 */
	private static final class ShortcutFinder implements IInstalledShortcutsVisitor
	{
		private final String knownFolderName;
		private final String resolvedPath;
		private final Function<String, String> resolutionStrategy;
		private boolean found;

		private ShortcutFinder(String knownFolderName, String resolvedPath,
				Function<String, String> resolutionStrategy)
		{
			this.knownFolderName = knownFolderName;
			this.resolvedPath = resolvedPath;
			this.resolutionStrategy = resolutionStrategy;
		}

		@Override
		public void visit(String knownFolderName, String relativePath)
		{
			// After the first match, later visits return early and skip further resolution calls.
			if (found)
			{
				return;
			}
			// The folder test runs first, so resolution happens only for entries in the wanted
			// folder; Objects.equals also treats two nulls as equal.
			if (Objects.equals(this.knownFolderName, knownFolderName)
					&& Objects.equals(resolvedPath, resolutionStrategy.apply(relativePath)))
			{
				found = true;
			}
		}

		boolean isFound()
		{
			return found;
		}
	}

	/**
	 * Compares protocols exactly, so http and HTTP count as different schemes.
	 */
	private static final class SchemeFinder implements IInstalledUriSchemesVisitor
	{
		private final String protocol;
		private boolean found;

		private SchemeFinder(String protocol)
		{
			this.protocol = protocol;
		}

		@Override
		public void visit(String protocol)
		{
			if (found)
			{
				return;
			}
			if (Objects.equals(this.protocol, protocol))
			{
				found = true;
			}
		}

		boolean isFound()
		{
			return found;
		}
	}

	/**
	 * Compares paths as plain strings, so /Applications/A.app and /Applications/A.app/ do not
	 * match.
	 */
	private static final class MacosAppsFinder implements IInstalledMacosApplicationsVisitor
	{
		private final String path;
		private boolean found;

		private MacosAppsFinder(String path)
		{
			this.path = path;
		}

		@Override
		public void visit(String path)
		{
			if (found)
			{
				return;
			}
			if (Objects.equals(this.path, path))
			{
				found = true;
			}
		}

		boolean isFound()
		{
			return found;
		}
	}
}
