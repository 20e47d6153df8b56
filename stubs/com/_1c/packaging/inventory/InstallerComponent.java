// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.ComponentKey;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The installer registered in an inventory version; its own live view.
 */
final class InstallerComponent
	extends AbstractInstalledContainer
	implements IInstallerComponent, IMutableInstallerComponent
{
	private final ComponentKey key;
	private List<Path> paths = Collections.emptyList();

	InstallerComponent(InventoryMeta root, ComponentKey key)
	{
		super(root);
		this.key = key;
	}

	@Override
	public ComponentKey getKey()
	{
		return key;
	}

	@Override
	public SemanticVersion getVersion()
	{
		return key.getVersion();
	}

	@Override
	public List<Path> getPaths()
	{
		return paths;
	}

	@Override
	public void setPaths(List<Path> paths)
	{
		root.checkEditable();
		this.paths = Collections.unmodifiableList(new ArrayList<>(paths));
	}

	Map<String, Object> toMap()
	{
		Map<String, Object> map = InventoryYaml.keyMap(key.getId(), key.getVersion(), key.getOsType(), key.getArchitecture());
		writeContainer(map);
		map.put("paths", paths.stream().map(Path::toString).collect(Collectors.toList()));
		return map;
	}

	static InstallerComponent fromMap(InventoryMeta root, Map<String, Object> map)
	{
		InstallerComponent installer = new InstallerComponent(root, Component.componentKey(map));
		installer.readContainer(map);
		installer.paths = Collections.unmodifiableList(InventoryYaml.strings(map, "paths").stream()
			.map(Paths::get).collect(Collectors.toList()));
		return installer;
	}
}
