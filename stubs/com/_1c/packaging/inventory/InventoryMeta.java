// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The content of an inventory version: products home, locales, distros and the installer.
 * The same object is the editable content and its live view; a committed one is frozen.
 */
final class InventoryMeta
	implements IInventoryMeta, IMutableInventoryMeta
{
	/** Id of the installer component. */
	static final String INSTALLER_ID = "1c-enterprise-installer";

	private boolean editable;
	private Path productsHome;
	private final Set<String> locales = new LinkedHashSet<>();
	private final Map<DistroKey, Distro> distros = new LinkedHashMap<>();
	private InstallerComponent installer;

	InventoryMeta(boolean editable)
	{
		this.editable = editable;
	}

	/**
	 * @throws IllegalStateException if this content is not editable
	 */
	void checkEditable()
	{
		if (!editable)
			throw new IllegalStateException("The inventory version is not editable");
	}

	/**
	 * Makes this content read only.
	 */
	void freeze()
	{
		editable = false;
	}

	@Override
	public Path getProductsHome()
	{
		return productsHome;
	}

	@Override
	public Stream<IComponent> componentsStream()
	{
		return components().map(IComponent.class::cast);
	}

	@Override
	public Stream<IProduct> productsStream()
	{
		return products().map(IProduct.class::cast);
	}

	@Override
	public Stream<IDistro> distrosStream()
	{
		return new ArrayList<IDistro>(distros.values()).stream();
	}

	@Override
	public Collection<IDistro> getDistros()
	{
		return Collections.unmodifiableList(new ArrayList<IDistro>(distros.values()));
	}

	@Override
	public Optional<IDistro> findDistro(DistroKey key)
	{
		return Optional.ofNullable(distros.get(key));
	}

	@Override
	public boolean componentExists(ComponentKey key)
	{
		return components().anyMatch(c -> c.getKey().equals(key));
	}

	@Override
	public boolean productExists(ProductKey key)
	{
		return products().anyMatch(p -> p.getKey().equals(key));
	}

	@Override
	public Optional<IInstallerComponent> getInstallerComponent()
	{
		return Optional.ofNullable(installer);
	}

	@Override
	public IInventoryMeta view()
	{
		return this;
	}

	@Override
	public void setProductsHome(Path productsHome)
	{
		checkEditable();
		this.productsHome = productsHome.toAbsolutePath().normalize();
	}

	@Override
	public void registerLocale(String language)
	{
		checkEditable();
		locales.add(Objects.requireNonNull(language, "language"));
	}

	@Override
	public IMutableDistro installDistroIfAbsent(DistroKey key)
	{
		checkEditable();
		return distros.computeIfAbsent(Objects.requireNonNull(key, "key"), k -> new Distro(this, k));
	}

	@Override
	public Optional<IMutableDistro> getMutableDistro(DistroKey key)
	{
		checkEditable();
		return Optional.ofNullable(distros.get(key));
	}

	@Override
	public void uninstallDistroIfPresent(DistroKey key)
	{
		checkEditable();
		distros.remove(key);
	}

	@Override
	public IMutableInstallerComponent installInstallerComponentIfAbsent(SemanticVersion version, OsType osType,
		Architecture architecture)
	{
		checkEditable();
		if (installer == null)
			installer = new InstallerComponent(this, new ComponentKey(INSTALLER_ID, version, osType, architecture));
		return installer;
	}

	@Override
	public void uninstallInstallerComponentIfPresent()
	{
		checkEditable();
		installer = null;
	}

	/**
	 * @return the products of all distros
	 */
	Stream<Product> products()
	{
		return new ArrayList<>(distros.values()).stream().flatMap(Distro::products);
	}

	/**
	 * @return the components of all products
	 */
	Stream<Component> components()
	{
		return products().flatMap(Product::components);
	}

	/**
	 * Gets the content ready to be stored: checks it and leaves only the newest version of each singleton,
	 * in every product that has one of its versions.
	 *
	 * @throws IllegalStateException if the products home is not set
	 */
	void prepareCommit()
	{
		checkEditable();
		if (productsHome == null)
			throw new IllegalStateException("The products home of the inventory version is not set");
		Map<List<Object>, Component> newest = new HashMap<>();
		components().filter(c -> c.getInclusionType() == InclusionType.SINGLETON)
			.forEach(c -> newest.merge(Component.singletonGroup(c.getKey()), c,
				(a, b) -> a.getVersion().compareTo(b.getVersion()) >= 0 ? a : b));
		products().forEach(p -> p.replaceOldSingletons(newest));
	}

	/**
	 * @return the content as plain maps, lists and strings
	 */
	Map<String, Object> toMap()
	{
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("features", InstallerFeature.getSupportedFeatures().stream().map(InstallerFeature::getName)
			.collect(Collectors.toList()));
		if (productsHome != null)
			map.put("productsHome", productsHome.toString());
		map.put("locales", new ArrayList<>(locales));
		if (installer != null)
			map.put("installer", installer.toMap());
		map.put("distros", distros.values().stream().map(Distro::toMap).collect(Collectors.toList()));
		return map;
	}

	/**
	 * Reads what {@link #toMap()} wrote.
	 *
	 * @throws InventoryException if the content uses a feature this inventory does not know
	 */
	static InventoryMeta fromMap(Map<String, Object> map, boolean editable)
	{
		Set<String> known = InstallerFeature.getSupportedFeatures().stream().map(InstallerFeature::getName)
			.collect(Collectors.toSet());
		if (!known.containsAll(InventoryYaml.strings(map, "features")))
			throw new InventoryException("Cannot read inventory. Installer version may not be the latest");
		InventoryMeta meta = new InventoryMeta(editable);
		String home = InventoryYaml.string(map, "productsHome");
		meta.productsHome = home == null ? null : Paths.get(home);
		meta.locales.addAll(InventoryYaml.strings(map, "locales"));
		Object installerMap = map.get("installer");
		if (installerMap != null)
			meta.installer = InstallerComponent.fromMap(meta, asMap(installerMap));
		for (Map<String, Object> distroMap : InventoryYaml.maps(map, "distros"))
		{
			Distro distro = Distro.fromMap(meta, distroMap);
			meta.distros.put(distro.getKey(), distro);
		}
		return meta;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> asMap(Object value)
	{
		return (Map<String, Object>) value;
	}
}
