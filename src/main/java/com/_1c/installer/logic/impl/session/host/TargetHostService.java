/*
 * Answers queries about the products and components recorded in the central inventory on the
 * target host, and turns distro link descriptions into absolute links with their parameters
 * resolved. initialize() must run first: it locks the central inventory, reads its current version
 * and builds two immutable snapshots, one of products and one of each product's component list.
 * The query methods then read these snapshots through volatile fields without locking. Until the
 * snapshots exist both maps are empty, so every product looks uninstalled. File and link paths
 * instead read the products home from the current inventory version under the same lock on each
 * call, and disk consumption is computed on the injected executor and handed back through a
 * CompletableFuture.
 */
package com._1c.installer.logic.impl.session.host;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.installer.glob.GlobToRegexpPatternConverter;
import com._1c.installer.info.IInstallerInfoService;
import com._1c.installer.logic.impl.session.gate.host.TargetDiskService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.IMessagesList;
import com._1c.installer.logic.impl.session.gate.inventory.InventoryState;
import com._1c.installer.logic.session.IParametersResolver;
import com._1c.installer.logic.session.host.DiskConsumptionRequest;
import com._1c.installer.logic.session.host.ITargetHostService;
import com._1c.installer.model.distro.link.DistroApplicationLinkInfo;
import com._1c.installer.model.distro.link.DistroDocumentLinkInfo;
import com._1c.installer.model.distro.link.DistroLinkInfo;
import com._1c.installer.model.distro.link.DistroWebLinkInfo;
import com._1c.installer.model.installed.DiskConsumption;
import com._1c.installer.model.installed.InstalledApplicationLinkInfo;
import com._1c.installer.model.installed.InstalledComponentInfo;
import com._1c.installer.model.installed.InstalledDocumentLinkInfo;
import com._1c.installer.model.installed.InstalledLinkInfo;
import com._1c.installer.model.installed.InstalledProductInfo;
import com._1c.installer.model.installed.InstalledWebLinkInfo;
import com._1c.installer.model.installer.InstallerFeatures;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInventoryMeta;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.inventory.InstallerFeature;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link ITargetHostService}.
 */
public class TargetHostService implements ITargetHostService {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Inject
	@Named("InstallerLocale")
	private Locale locale;

	@Inject
	private CentralInventory centralInventory;

	@Inject
	private TargetDiskService targetDiskService;

	@Inject
	private InventoryState inventoryState;
	
	@Inject
	IParametersResolver parametersResolver;

	@Inject
	IInstallerInfoService installerInfoService;

	/**
	 * Snapshot of installed products keyed by product key, in the order the builder received them:
	 * newest installation first. readProducts replaces the whole map at once. The field is
	 * volatile, so readers on other threads see the new map without locking.
	 */
	private volatile Map<ProductKey, InstalledProductInfo> installedProductsMap = Collections.emptyMap();

	/**
	 * Component lists per product, built from a second pass over the same metadata. A key present
	 * here is what isProductInstalled treats as installed, so this map, not installedProductsMap,
	 * decides installed status.
	 */
	private volatile Map<ProductKey, List<InstalledComponentInfo>> productComponentsMap = Collections.emptyMap();

	/**
	 * Used only by calculateDiskConsumption, so disk calculations never run on the caller's
	 * thread.
	 */
	@Inject
	@Named("InstallerLogic")
	private ExecutorService executor;

	@Override
	@Nonnull
	public List<InstalledProductInfo> getInstalledProducts() {
		// Copies the values so the caller keeps a fixed list in snapshot order even if
		// readProducts later swaps in a new map.
		return ImmutableList.copyOf(installedProductsMap.values());
	}

	@Override
	public Optional<InstalledProductInfo> getInstalledProduct(ProductKey productKey) {
		InstalledProductInfo info = installedProductsMap.get(productKey);
		return info == null ? Optional.empty() : Optional.of(info);
	}

	@Nonnull
	@Override
	public Optional<InstalledComponentInfo> getInstalledComponent(ProductKey productKey, ComponentKey componentKey) {
		if (!isProductInstalled(productKey)) {
			return Optional.empty();
		}
		// Linear scan of the product's component list, in which the first component whose key
		// equals the requested key wins.
		return getInstalledComponents(productKey).stream()
				.filter(info -> info.getKey().equals(componentKey))
				.findFirst();
	}

	@Nonnull
	@Override
	public List<InstalledComponentInfo> getInstalledComponents(ProductKey productKey) {
		// Unknown products get an empty list here, where the map lookup alone would give null.
		if (!isProductInstalled(productKey)) {
			return Collections.emptyList();
		}

		return productComponentsMap.get(productKey);
	}

	@Override
	public boolean isProductInstalled(ProductKey productKey) {
		// Presence of a component list, even an empty one, is what counts as installed; an absent
		// key gives false.
		return productComponentsMap.get(productKey) != null;
	}

	@Nonnull
	@Override
	public Path getProductsHome() {
		return inventoryState.getProductsHome();
	}

	@Override
	public boolean canChangeProductsHome() {
		return inventoryState.canChangeProductsHome();
	}

	@Override
	@Nonnull
	public Optional<String> validateProductsHome(Path productsHome) {
		return targetDiskService.validateProductsHome(productsHome);
	}
	
	@Nonnull
	@Override
	public CompletableFuture<DiskConsumption> calculateDiskConsumption(DiskConsumptionRequest request) {
		checkArgument(request != null, "request must not be null.");

		final CompletableFuture<DiskConsumption> future = new CompletableFuture<>();
		// The calculation runs on the executor, so this method returns at once with a future that
		// is still pending.
		executor.submit(() -> {
			try {
				future.complete(targetDiskService.calculateDiskConsumption(request));
			} catch (InterruptedException ex) {
				// On interruption the future is cancelled instead of failed, so anyone waiting on
				// it gets a CancellationException rather than an ExecutionException.
				future.cancel(false);
			} catch (Exception ex) {
				// Any other failure reaches the caller through the future, wrapped by get() in an
				// ExecutionException.
				future.completeExceptionally(ex);
			}
		});
		return future;
	}

	@Nonnull
	@Override
	public List<InstalledComponentInfo> findInstalledComponents(ProductKey productKey,
			String componentId,
			@Nullable String componentVersion) {
		checkArgument(productKey != null, "productKey must be not null");
		checkArgument(componentId != null, "componentId must be not null");

		// The glob becomes a regex tested with matches(), so the whole component id must fit it.
		// For example "core*" matches "core-server" but not "my-core".
		Pattern idPattern = GlobToRegexpPatternConverter.convertGlobToRegexp(componentId);
		// A null version glob means any version, and only the id filter applies.
		Pattern versionPattern = componentVersion == null ? null :
			GlobToRegexpPatternConverter.convertGlobToRegexp(componentVersion);

		// An unknown product yields an empty list through getInstalledComponents, so the result is
		// then empty as well.
		return getInstalledComponents(productKey).stream()
				.filter(info -> idPattern.matcher(info.getKey().getId()).matches())
				.filter(info -> versionPattern == null ||
					versionPattern.matcher(info.getKey().getVersion().toString()).matches())
				.collect(Collectors.toList());
	}

	@Nonnull
	@Override
	public List<InstalledProductInfo> findInstalledProducts(String productId,
			@Nullable String productVersion,
			@Nullable String productArch) {
		// Each glob must match the whole string. For example the version glob "8.3.*" matches
		// "8.3.22" but not "18.3.1".
		Pattern idPattern = GlobToRegexpPatternConverter.convertGlobToRegexp(productId);
		Pattern versionPattern = productVersion == null ? null :
			GlobToRegexpPatternConverter.convertGlobToRegexp(productVersion);
		// Only the architecture glob is lower-cased before conversion. The architecture name it is
		// tested against is used exactly as returned.
		Pattern archPattern = productArch == null ? null :
			GlobToRegexpPatternConverter.convertGlobToRegexp(productArch.toLowerCase());
		return getInstalledProducts().stream()
				.filter(info -> idPattern.matcher(info.getId()).matches())
				.filter(info -> versionPattern == null ||
					versionPattern.matcher(info.getVersion().toString()).matches())
				.filter(info -> archPattern == null ||
					archPattern.matcher(info.getArchitecture().getName()).matches())
				.collect(Collectors.toList());
	}

	@Nonnull
	@Override
	public Optional<URL> getFileUrl(ProductKey productKey, String pathInProduct) {
		checkArgument(productKey != null, "productKey must be not null");
		checkArgument(!Strings.isNullOrEmpty(pathInProduct), "pathInProduct must not be null or empty");

		// Throws IllegalStateException when the inventory has no current version.
		Path productsHome = readProductsHome();
		Path productDir = InstalledFilesLayout.getProductDir(productsHome, productKey);

		// One leading slash is dropped so the path resolves inside the product directory instead
		// of from the file-system root. For example "/img/logo.png" becomes "img/logo.png" under
		// productDir.
		String pathToResolve = pathInProduct.startsWith("/") ? pathInProduct.substring(1) : pathInProduct;
		try {
			// The file's existence is not checked; only building the URL can fail here.
			return Optional.of(productDir.resolve(pathToResolve).toUri().toURL());
		} catch (MalformedURLException e) {
			// The failure is logged at trace level only, and the caller sees an empty Optional.
			logger.trace("Constructing product logo url failed", e);
			return Optional.empty();
		}
	}

	@Nonnull
	@Override
	public InstalledLinkInfo resolveLink(DistroLinkInfo linkInfo) {
		// Dispatch is by runtime type. Any other subclass reaches the IllegalStateException below,
		// and a null argument fails all three checks and then throws NullPointerException on
		// getClass().
		if (linkInfo instanceof DistroDocumentLinkInfo) {
			return createDocumentLink((DistroDocumentLinkInfo) linkInfo);
		} else if (linkInfo instanceof DistroWebLinkInfo) {
			return createWebLink((DistroWebLinkInfo) linkInfo);
		} else if (linkInfo instanceof DistroApplicationLinkInfo) {
			return createAppLink((DistroApplicationLinkInfo) linkInfo);
		}

		throw new IllegalStateException("Unsupported linkInfo type " + linkInfo.getClass());
	}

	@Override
	public boolean canBeUninstalled(ProductKey productKey) {
		// Check product's features compliance with installer's features
		SemanticVersion installerVersion = installerInfoService.getVersion();
		Set<String> installerFeatures = InstallerFeatures.getFeatures(installerVersion);
		Set<String> inventoryFeatures = InstallerFeature.getSupportedFeatures().stream()
				.map(InstallerFeature::getName)
				.collect(Collectors.toSet());
		// Lists the features the inventory supports that this installer version lacks. For
		// example, inventory {a, b} against installer {a} leaves {b}, so the result is false.
		// Extra installer features do not matter. The productKey argument plays no part in the
		// result.
		Set<String> diff = Sets.difference(inventoryFeatures, installerFeatures);
		return diff.isEmpty();
	}

	/**
	 * Holds the central inventory's monitor for the whole read, so the read is serialized with any
	 * other code that synchronizes on the same object. Propagates InterruptedException and
	 * TargetHostInitializationException from readProducts.
	 */
	public void initialize() throws InterruptedException {
		synchronized (centralInventory) {
			IInventoryVersion currentVersion = centralInventory.getCurrentVersion();
			readProducts(currentVersion);
		}
	}

	private void readProducts(@Nullable IInventoryVersion currentVersion) throws InterruptedException {
		// With no current inventory version, both maps keep their previous contents: empty on a
		// first call.
		if (currentVersion == null) {
			return;
		}
		ImmutableMap.Builder<ProductKey, InstalledProductInfo> installedProductsBuilder = ImmutableMap.builder();
		try {
			// Products are sorted by installation time, newest first, and that order carries into
			// installedProductsMap.
			currentVersion.getMetadata(locale.getLanguage())
					.productsStream()
					.sorted(Comparator.comparing(IProduct::getInstalledAt).reversed())
					.map(p -> readProduct(p, false))
					.forEach(p -> installedProductsBuilder.put(p.getKey(), p));
			// The product map is published before the component map is built, so for a short time
			// readers can see products whose installed status is still false.
			installedProductsMap = installedProductsBuilder.build();

			Map<ProductKey, List<InstalledComponentInfo>> productComponentsMapData = new HashMap<>();
			currentVersion.getMetadata(locale.getLanguage())
					.productsStream()
					.forEach(p -> productComponentsMapData.put(p.getKey(), readComponents(p.getComponents())));
			productComponentsMap = ImmutableMap.copyOf(productComponentsMapData);
		} catch (InterruptedException ie) {
			// Restores the interrupt flag before rethrowing so that code further up still sees the
			// interruption.
			Thread.currentThread().interrupt();
			throw ie;
		} catch (Exception e) {
			// Every other failure becomes a TargetHostInitializationException with the localized
			// "failed to open inventory" message. This includes a duplicate product key, which
			// ImmutableMap's builder rejects at build().
			throw new TargetHostInitializationException(IMessagesList.Messages.failedToOpenInventory(), e);
		}
	}

	private List<InstalledComponentInfo> readComponents(Collection<IComponent> components) {
		// Returns an immutable list that keeps the inventory's component order.
		return ImmutableList.copyOf(
				components.stream().map(this::readComponent).collect(Collectors.toList()));
	}

	/**
	 * Rebuilds the key from id, version, OS and architecture, and takes the description, vendor
	 * and name in the installer locale's language. readProducts always passes false for
	 * installedForUser.
	 */
	private InstalledProductInfo readProduct(IProduct product, boolean installedForUser) {
		return InstalledProductInfo.builder()
				.setKey(new ProductKey(product.getId(), product.getVersion(), product.getOs(), product.getArch()))
				.setDescription(product.getDescription(locale.getLanguage()))
				.setVendor(product.getVendor(locale.getLanguage()))
				.setDisplayName(product.getName(locale.getLanguage()))
				.setInstalledForUser(installedForUser)
				.setCopyrightPeriod(product.getCopyrightPeriod())
				.setOwnSize(product.getOwnSize())
				.setLogoImagePath(product.getLogoImagePath())
				.build();
	}

	/**
	 * Dependencies are reduced to their keys and gathered into a set, so repeated dependencies
	 * collapse. A missing group id is stored as null.
	 */
	private InstalledComponentInfo readComponent(IComponent component) {
		return InstalledComponentInfo.builder()
				.setKey(component.getKey())
				.setDescription(component.getDescription(locale.getLanguage()))
				.setDisplayName(component.getName(locale.getLanguage()))
				.setDependencies(component.getDependencies().stream()
						.map(IComponent::getKey).collect(Collectors.toSet()))
				.setRequired(component.isRequired())
				.setSize(component.getSize())
				.setGroupId(component.getGroupId().orElse(null))
				.setLocalizedGroupName(component.getGroupName(locale.getLanguage()))
				.build();
	}


	private void readInstalled(String pathInDir, Path dir,
			Consumer<InputStream> action,
			@Nullable Consumer<Exception> errorHandler) {
		Path file = dir.resolve(pathInDir);
		try (InputStream is = new BufferedInputStream(new FileInputStream(file.toFile()))) {
			action.accept(is);
		} catch (IOException ex) {
			if (errorHandler != null) {
				errorHandler.accept(ex);
			}
		}
	}

	/**
	 * Uses getMetadataUninterruptibly, so reading the products home never throws
	 * InterruptedException. It throws IllegalStateException when the inventory has no current
	 * version.
	 */
	private Path readProductsHome() {
		Path productsHome;
		synchronized (centralInventory) {
			IInventoryVersion currentVersion = centralInventory.getCurrentVersion();
			checkState(currentVersion != null, "There is no current inventory version - no paths to delete");
			IInventoryMeta meta = currentVersion.getMetadataUninterruptibly();
			productsHome = meta.getProductsHome();
		}
		return productsHome;
	}

	private InstalledDocumentLinkInfo createDocumentLink(DistroDocumentLinkInfo doc) {
		// The document path is made absolute first, and the absolute string then goes through the
		// parameters resolver for the same product and component.
		final String file = toAbsolutePath(doc.getProductKey(), doc.getComponentKey(), doc.getPath());
		final String resolvedFile = parametersResolver.resolve(doc.getProductKey(), doc.getComponentKey(), file);
		
		return InstalledDocumentLinkInfo.builder()
				.setId(doc.getId())
				.setDisplayName(doc.getDisplayName())
				.setPath(resolvedFile)
				.build();
	}

	private InstalledWebLinkInfo createWebLink(DistroWebLinkInfo web) {
		// The URL is passed through the parameters resolver only and is not turned into a file
		// path.
		final String resolvedUrl = parametersResolver.resolve(web.getProductKey(), web.getComponentKey(), web.getUrl());
		
		return InstalledWebLinkInfo.builder()
				.setId(web.getId())
				.setDisplayName(web.getDisplayName())
				.setUrl(resolvedUrl)
				.build();
	}

	private InstalledApplicationLinkInfo createAppLink(DistroApplicationLinkInfo app) {
		// The executable path is made absolute but, unlike the arguments and document paths, is
		// not passed through the parameters resolver.
		final String executable = toAbsolutePath(app.getProductKey(), app.getComponentKey(), app.getPath());
		final String workingDir;

		// Without an explicit working directory, the default is the component's directory when a
		// component key is set, and the product's directory otherwise.
		if (app.getWorkingDirectory() != null) {
			workingDir = toAbsolutePath(app.getProductKey(), app.getComponentKey(), app.getWorkingDirectory());
		} else {
			Path productsHome = getProductsHomeInternal();
			workingDir = (app.getComponentKey() == null
					? InstalledFilesLayout.getProductDir(productsHome, app.getProductKey())
					: InstalledFilesLayout.getComponentDir(productsHome, app.getComponentKey())).toString();
		}
		
		// Each argument is resolved separately against the same product and component keys, and
		// the order is kept.
		final List<String> resolvedArgs = app.getArgs().stream()
				.map(arg -> parametersResolver.resolve(app.getProductKey(), app.getComponentKey(), arg))
				.collect(Collectors.toList());
		
		return InstalledApplicationLinkInfo.builder()
				.setId(app.getId())
				.setDisplayName(app.getDisplayName())
				.setPath(executable)
				.setArgs(resolvedArgs)
				.setWorkingDirectory(workingDir)
				.build();
	}

	/**
	 * The component key takes priority over the product key, and the check guarantees productKey
	 * is non-null whenever componentKey is null. normalize() collapses "." and ".." segments, so
	 * for example "bin/../run.sh" ends up as "<componentDir>/run.sh". An absolute path argument
	 * replaces the base directory through resolve().
	 */
	private String toAbsolutePath(@Nullable ProductKey productKey, @Nullable ComponentKey componentKey, Path path) {
		checkState(productKey != null || componentKey != null,
				"One of productKey or componentKey must be not null.");

		Path productsHome = getProductsHomeInternal();
		Path basePath = componentKey == null ?
				InstalledFilesLayout.getProductDir(productsHome, productKey) :
				InstalledFilesLayout.getComponentDir(productsHome, componentKey);

		Path appFilePath = basePath.resolve(path);
		return appFilePath.normalize().toAbsolutePath().toString();
	}

	/**
	 * Reads the products home from the current inventory version on every call, under the
	 * inventory lock. It throws IllegalStateException when no version exists.
	 */
	private Path getProductsHomeInternal() {
		Path productsHome;
		synchronized (centralInventory) {
			IInventoryVersion currentVersion = centralInventory.getCurrentVersion();
			checkState(currentVersion != null, "currentVersion must be not null");
			productsHome = currentVersion.getMetadataUninterruptibly().getProductsHome();
		}
		return productsHome;
	}
}
