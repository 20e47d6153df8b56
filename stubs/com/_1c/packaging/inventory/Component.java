// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;

import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * A component as installed in one product; its own live view.
 * Its dependencies are keys of other components of the same product.
 */
final class Component
	extends AbstractInstalledContainer
	implements IComponent, IMutableComponent
{
	private final Product product;
	private final ComponentKey key;
	private final InclusionType inclusionType;
	private final boolean required;
	private final ByteSize size;
	private String groupId;
	private final Map<String, String> groupNames = new LinkedHashMap<>();
	private final Map<String, String> names = new LinkedHashMap<>();
	private final Map<String, String> descriptions = new LinkedHashMap<>();
	private List<Path> paths = Collections.emptyList();
	private List<RingModuleInfo> ringModules = Collections.emptyList();
	private final Set<ComponentKey> dependencies = new LinkedHashSet<>();

	Component(InventoryMeta root, Product product, ComponentKey key, IRequiredAttributes attributes)
	{
		this(root, product, key, attributes.getInclusionType(), attributes.isRequired(), attributes.getSize());
	}

	private Component(InventoryMeta root, Product product, ComponentKey key, InclusionType inclusionType,
		boolean required, ByteSize size)
	{
		super(root);
		this.product = product;
		this.key = key;
		this.inclusionType = Objects.requireNonNull(inclusionType, "inclusionType");
		this.required = required;
		this.size = Objects.requireNonNull(size, "size");
	}

	/**
	 * @return what versions of one singleton have in common: id, OS type and architecture
	 */
	static List<Object> singletonGroup(ComponentKey key)
	{
		return Arrays.asList(key.getId(), key.getOsType(), key.getArchitecture());
	}

	@Override
	public ComponentKey getKey()
	{
		return key;
	}

	@Override
	public ProductKey getProductKey()
	{
		return product.getKey();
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
	public Architecture getArch()
	{
		return key.getArchitecture();
	}

	@Override
	public InclusionType getInclusionType()
	{
		return inclusionType;
	}

	@Override
	public boolean isRequired()
	{
		return required;
	}

	@Override
	public ByteSize getSize()
	{
		return size;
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
	public Collection<IComponent> getDependencies()
	{
		List<IComponent> result = new ArrayList<>();
		for (ComponentKey dependency : dependencies)
		{
			Component component = product.component(dependency);
			if (component != null)
				result.add(component);
		}
		return Collections.unmodifiableList(result);
	}

	@Override
	public boolean dependsOn(ComponentKey key)
	{
		Set<ComponentKey> seen = new HashSet<>();
		Deque<Component> toVisit = new ArrayDeque<>(Collections.singleton(this));
		while (!toVisit.isEmpty())
		{
			for (ComponentKey dependency : toVisit.pop().dependencies)
			{
				if (dependency.equals(key))
					return true;
				Component component = product.component(dependency);
				if (seen.add(dependency) && component != null)
					toVisit.push(component);
			}
		}
		return false;
	}

	@Override
	public Optional<String> getGroupId()
	{
		return Optional.ofNullable(groupId);
	}

	@Override
	public String getGroupName(String language)
	{
		return InventoryYaml.localize(groupNames, language);
	}

	@Override
	public List<Path> getPaths()
	{
		return paths;
	}

	@Override
	public List<RingModuleInfo> getRingModules()
	{
		return ringModules;
	}

	@Override
	public IComponent view()
	{
		return this;
	}

	@Override
	public void setGroupName(String groupId)
	{
		root.checkEditable();
		this.groupId = groupId;
	}

	@Override
	public void setGroupNameLocalization(String language, @Nullable String name)
	{
		root.checkEditable();
		InventoryYaml.putLocalized(groupNames, language, name);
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
	public void addDependencyIfAbsent(IMutableComponent component)
	{
		root.checkEditable();
		dependencies.add(component.view().getKey());
	}

	@Override
	public void setRingModules(List<RingModuleInfo> ringModules)
	{
		root.checkEditable();
		this.ringModules = Collections.unmodifiableList(new ArrayList<>(ringModules));
	}

	@Override
	public void setPaths(List<Path> paths)
	{
		root.checkEditable();
		this.paths = Collections.unmodifiableList(new ArrayList<>(paths));
	}

	/**
	 * @return a deep copy of this component for the given product, without dependencies
	 */
	Component copyTo(Product target)
	{
		Component copy = fromMap(root, target, toMap());
		copy.dependencies.clear();
		return copy;
	}

	/**
	 * Adds the dependencies of the other component to this one's.
	 */
	void takeDependencies(Component other)
	{
		dependencies.addAll(other.dependencies);
	}

	/**
	 * Makes a dependency on the old key one on the new key, or drops it if the new key is {@code null}.
	 */
	void replaceDependency(ComponentKey oldKey, @Nullable ComponentKey newKey)
	{
		if (dependencies.remove(oldKey) && newKey != null && !newKey.equals(key))
			dependencies.add(newKey);
	}

	Map<String, Object> toMap()
	{
		Map<String, Object> map = InventoryYaml.keyMap(key.getId(), key.getVersion(), key.getOsType(), key.getArchitecture());
		map.put("inclusionType", inclusionType.name());
		map.put("required", required);
		map.put("size", size.toBytes().toString());
		if (groupId != null)
			map.put("groupId", groupId);
		map.put("groupName", new LinkedHashMap<>(groupNames));
		map.put("name", new LinkedHashMap<>(names));
		map.put("description", new LinkedHashMap<>(descriptions));
		writeContainer(map);
		map.put("paths", paths.stream().map(Path::toString).collect(Collectors.toList()));
		List<Map<String, Object>> moduleMaps = new ArrayList<>();
		for (RingModuleInfo module : ringModules)
		{
			Map<String, Object> moduleMap = new LinkedHashMap<>();
			moduleMap.put("name", module.getName());
			moduleMap.put("file", module.getFile().toString());
			moduleMaps.add(moduleMap);
		}
		map.put("ringModules", moduleMaps);
		map.put("dependencies", dependencies.stream()
			.map(d -> InventoryYaml.keyMap(d.getId(), d.getVersion(), d.getOsType(), d.getArchitecture()))
			.collect(Collectors.toList()));
		return map;
	}

	static Component fromMap(InventoryMeta root, Product product, Map<String, Object> map)
	{
		Component component = new Component(root, product, componentKey(map),
			InclusionType.valueOf(InventoryYaml.required(map, "inclusionType")), Boolean.TRUE.equals(map.get("required")),
			ByteSize.fromBytes(new BigInteger(InventoryYaml.required(map, "size"))));
		component.groupId = InventoryYaml.string(map, "groupId");
		component.groupNames.putAll(InventoryYaml.localized(map, "groupName"));
		component.names.putAll(InventoryYaml.localized(map, "name"));
		component.descriptions.putAll(InventoryYaml.localized(map, "description"));
		component.readContainer(map);
		component.paths = Collections.unmodifiableList(InventoryYaml.strings(map, "paths").stream()
			.map(Paths::get).collect(Collectors.toList()));
		component.ringModules = Collections.unmodifiableList(InventoryYaml.maps(map, "ringModules").stream()
			.map(m -> new RingModuleInfo(InventoryYaml.required(m, "name"), Paths.get(InventoryYaml.required(m, "file"))))
			.collect(Collectors.toList()));
		InventoryYaml.maps(map, "dependencies").forEach(d -> component.dependencies.add(componentKey(d)));
		return component;
	}

	/**
	 * @return the component key written by {@link InventoryYaml#keyMap}
	 */
	static ComponentKey componentKey(Map<String, Object> map)
	{
		return new ComponentKey(InventoryYaml.required(map, "id"), InventoryYaml.version(map), InventoryYaml.osType(map),
			InventoryYaml.architecture(map));
	}
}
