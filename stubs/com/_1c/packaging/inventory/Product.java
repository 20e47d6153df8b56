// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;

import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * An installed product with its components; its own live view.
 */
final class Product
	extends AbstractInstalledContainer
	implements IProduct, IMutableProduct
{
	private final Distro distro;
	private final ProductKey key;
	private final Instant installedAt;
	private final String copyrightPeriod;
	private final ByteSize ownSize;
	private String logoImagePath;
	private final Map<String, String> names = new LinkedHashMap<>();
	private final Map<String, String> descriptions = new LinkedHashMap<>();
	private final Map<String, String> vendors = new LinkedHashMap<>();
	private final Map<ComponentKey, Component> components = new LinkedHashMap<>();

	Product(InventoryMeta root, Distro distro, ProductKey key, IRequiredAttributes attributes)
	{
		this(root, distro, key, Instant.now(), attributes.getCopyrightPeriod(), attributes.getOwnSize());
	}

	private Product(InventoryMeta root, Distro distro, ProductKey key, Instant installedAt,
		@Nullable String copyrightPeriod, ByteSize ownSize)
	{
		super(root);
		this.distro = distro;
		this.key = key;
		this.installedAt = installedAt;
		this.copyrightPeriod = copyrightPeriod;
		this.ownSize = Objects.requireNonNull(ownSize, "ownSize");
	}

	@Override
	public ProductKey getKey()
	{
		return key;
	}

	@Override
	public String getId()
	{
		return key.getId();
	}

	@Override
	public SemanticVersion getVersion()
	{
		return key.getVersion();
	}

	@Override
	public OsType getOs()
	{
		return key.getOsType();
	}

	@Override
	public Architecture getArch()
	{
		return key.getArchitecture();
	}

	@Override
	public DistroKey getDistroKey()
	{
		return distro.getKey();
	}

	@Override
	public Collection<IComponent> getComponents()
	{
		return Collections.unmodifiableList(new ArrayList<IComponent>(components.values()));
	}

	@Override
	public Optional<IComponent> findComponent(ComponentKey key)
	{
		return Optional.ofNullable(components.get(key));
	}

	@Override
	public String getName(String language)
	{
		return InventoryYaml.localize(names, language);
	}

	@Override
	public String getDescription(String language)
	{
		return InventoryYaml.localize(descriptions, language);
	}

	@Override
	public String getVendor(String language)
	{
		return InventoryYaml.localize(vendors, language);
	}

	@Override
	public String getCopyrightPeriod()
	{
		return copyrightPeriod;
	}

	@Override
	public ByteSize getOwnSize()
	{
		return ownSize;
	}

	@Override
	public String getLogoImagePath()
	{
		return logoImagePath;
	}

	@Override
	public Instant getInstalledAt()
	{
		return installedAt;
	}

	@Override
	public IProduct view()
	{
		return this;
	}

	@Override
	public IComponentInstallationValidationResult canInstallComponent(ComponentKey key,
		IMutableComponent.IRequiredAttributes attributes)
	{
		root.checkEditable();
		Optional<IComponent> duplicate = findComponent(key);
		return () -> duplicate;
	}

	@Override
	public Optional<IMutableComponent> getMutableComponent(ComponentKey key)
	{
		root.checkEditable();
		return Optional.ofNullable(components.get(key));
	}

	@Override
	public IMutableComponent installComponentIfAbsent(ComponentKey key, IMutableComponent.IRequiredAttributes attributes)
	{
		root.checkEditable();
		Component existing = components.get(Objects.requireNonNull(key, "key"));
		if (existing != null)
			return existing;
		if (attributes.getInclusionType() == InclusionType.SINGLETON)
		{
			// an equal or newer version of the singleton on the host is used instead
			Optional<Component> newer = root.components()
				.filter(c -> c.getInclusionType() == InclusionType.SINGLETON && c.getKey().isSame(key)
					&& c.getVersion().compareTo(key.getVersion()) > 0)
				.max(Comparator.comparing(Component::getVersion));
			if (newer.isPresent())
				return components.computeIfAbsent(newer.get().getKey(), k -> newer.get().copyTo(this));
		}
		Component component = new Component(root, this, key, attributes);
		components.put(key, component);
		return component;
	}

	@Override
	public void uninstallComponentIfPresent(ComponentKey key)
	{
		root.checkEditable();
		if (components.remove(key) != null)
			components.values().forEach(c -> c.replaceDependency(key, null));
	}

	@Override
	public void setLogoImagePath(@Nullable String logoImagePath)
	{
		root.checkEditable();
		this.logoImagePath = logoImagePath;
	}

	@Override
	public void setNameLocalization(String language, @Nullable String name)
	{
		root.checkEditable();
		InventoryYaml.putLocalized(names, language, name);
	}

	@Override
	public void setDescriptionLocalization(String language, @Nullable String description)
	{
		root.checkEditable();
		InventoryYaml.putLocalized(descriptions, language, description);
	}

	@Override
	public void setVendorLocalization(String language, @Nullable String vendor)
	{
		root.checkEditable();
		InventoryYaml.putLocalized(vendors, language, vendor);
	}

	Stream<Component> components()
	{
		return new ArrayList<>(components.values()).stream();
	}

	@Nullable
	Component component(ComponentKey key)
	{
		return components.get(key);
	}

	/**
	 * Replaces each singleton of this product that is older than the newest one of its group with the newest one.
	 *
	 * @param newest the newest singleton of each group, by {@link Component#singletonGroup(ComponentKey)}
	 */
	void replaceOldSingletons(Map<List<Object>, Component> newest)
	{
		for (Component old : new ArrayList<>(components.values()))
		{
			if (old.getInclusionType() != InclusionType.SINGLETON)
				continue;
			Component replacement = newest.get(Component.singletonGroup(old.getKey()));
			if (replacement.getKey().equals(old.getKey()))
				continue;
			components.remove(old.getKey());
			if (!components.containsKey(replacement.getKey()))
			{
				Component copy = replacement.copyTo(this);
				copy.takeDependencies(old);
				components.put(copy.getKey(), copy);
			}
			components.values().forEach(c -> c.replaceDependency(old.getKey(), replacement.getKey()));
		}
	}

	Map<String, Object> toMap()
	{
		Map<String, Object> map = InventoryYaml.keyMap(key.getId(), key.getVersion(), key.getOsType(), key.getArchitecture());
		map.put("installedAt", installedAt.toString());
		if (copyrightPeriod != null)
			map.put("copyrightPeriod", copyrightPeriod);
		map.put("ownSize", ownSize.toBytes().toString());
		if (logoImagePath != null)
			map.put("logoImagePath", logoImagePath);
		map.put("name", new LinkedHashMap<>(names));
		map.put("description", new LinkedHashMap<>(descriptions));
		map.put("vendor", new LinkedHashMap<>(vendors));
		writeContainer(map);
		map.put("components", components.values().stream().map(Component::toMap).collect(Collectors.toList()));
		return map;
	}

	static Product fromMap(InventoryMeta root, Distro distro, Map<String, Object> map)
	{
		Product product = new Product(root, distro,
			new ProductKey(InventoryYaml.required(map, "id"), InventoryYaml.version(map), InventoryYaml.osType(map),
				InventoryYaml.architecture(map)),
			Instant.parse(InventoryYaml.required(map, "installedAt")), InventoryYaml.string(map, "copyrightPeriod"),
			ByteSize.fromBytes(new BigInteger(InventoryYaml.required(map, "ownSize"))));
		product.logoImagePath = InventoryYaml.string(map, "logoImagePath");
		product.names.putAll(InventoryYaml.localized(map, "name"));
		product.descriptions.putAll(InventoryYaml.localized(map, "description"));
		product.vendors.putAll(InventoryYaml.localized(map, "vendor"));
		product.readContainer(map);
		for (Map<String, Object> componentMap : InventoryYaml.maps(map, "components"))
		{
			Component component = Component.fromMap(root, product, componentMap);
			product.components.put(component.getKey(), component);
		}
		return product;
	}
}
