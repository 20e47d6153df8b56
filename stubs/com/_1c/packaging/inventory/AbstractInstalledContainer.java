// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * The installed files, shortcuts, URI schemes and macOS applications of a product, component or installer.
 */
abstract class AbstractInstalledContainer
	implements IInstalledFilesContainer, IInstalledShortcutsContainer, IInstalledUriSchemesContainer,
	IInstalledMacosApplicationsContainer
{
	/** The version content this belongs to. */
	protected final InventoryMeta root;

	private final Map<String, InstalledFileMeta> files = new LinkedHashMap<>();
	private final Set<List<String>> shortcuts = new LinkedHashSet<>();
	private final Set<String> uriSchemes = new LinkedHashSet<>();
	private final Set<String> macosApplications = new LinkedHashSet<>();

	protected AbstractInstalledContainer(InventoryMeta root)
	{
		this.root = root;
	}

	@Override
	public void snapshotAction(ISnapshotAction action) throws InterruptedException
	{
		for (Map.Entry<String, InstalledFileMeta> file : new ArrayList<>(files.entrySet()))
		{
			if (Thread.interrupted())
				throw new InterruptedException("Walking the installed files was interrupted");
			action.apply(file.getKey(), file.getValue());
		}
	}

	@Override
	public void snapshotActionUninterruptibly(BiConsumer<String, InstalledFileMeta> action)
	{
		new ArrayList<>(files.entrySet()).forEach(file -> action.accept(file.getKey(), file.getValue()));
	}

	@Override
	public boolean hasShortcuts()
	{
		return !shortcuts.isEmpty();
	}

	@Override
	public void forEachShortcut(IInstalledShortcutsVisitor visitor)
	{
		new ArrayList<>(shortcuts).forEach(shortcut -> visitor.visit(shortcut.get(0), shortcut.get(1)));
	}

	@Override
	public boolean hasUriSchemes()
	{
		return !uriSchemes.isEmpty();
	}

	@Override
	public void forEachUriScheme(IInstalledUriSchemesVisitor visitor)
	{
		new ArrayList<>(uriSchemes).forEach(visitor::visit);
	}

	@Override
	public boolean hasMacosApplications()
	{
		return !macosApplications.isEmpty();
	}

	@Override
	public void forEachMacosApplication(IInstalledMacosApplicationsVisitor visitor)
	{
		new ArrayList<>(macosApplications).forEach(visitor::visit);
	}

	/**
	 * Adds an installed file; a leading '/' or '\' of the path is stripped, so the path is relative to the folder.
	 */
	public void addFileMeta(String path, String sha1, FileType type, boolean modifiable)
	{
		root.checkEditable();
		files.put(relative(path), new InstalledFileMeta(sha1, type, modifiable));
	}

	/**
	 * Adds a shortcut: the known folder name and the unresolved path template.
	 */
	public void addShortcutFileMeta(String knownFolderName, String relativePath)
	{
		root.checkEditable();
		shortcuts.add(Arrays.asList(Objects.requireNonNull(knownFolderName, "knownFolderName"),
			Objects.requireNonNull(relativePath, "relativePath")));
	}

	public void addUriSchemeFileMeta(String protocol)
	{
		root.checkEditable();
		uriSchemes.add(Objects.requireNonNull(protocol, "protocol"));
	}

	/**
	 * Adds a macOS application path; the paths accumulate.
	 */
	public void setMacosApplicationFileMeta(String path)
	{
		root.checkEditable();
		macosApplications.add(Objects.requireNonNull(path, "path"));
	}

	private static String relative(String path)
	{
		String result = Objects.requireNonNull(path, "path");
		while (result.startsWith("/") || result.startsWith("\\"))
			result = result.substring(1);
		return result;
	}

	/**
	 * Puts the files, shortcuts, URI schemes and macOS applications into the map.
	 */
	protected void writeContainer(Map<String, Object> map)
	{
		List<Map<String, Object>> fileMaps = new ArrayList<>();
		files.forEach((path, meta) -> {
			Map<String, Object> fileMap = new LinkedHashMap<>();
			fileMap.put("path", path);
			fileMap.put("sha1", meta.getSha1());
			fileMap.put("type", meta.getType().name());
			fileMap.put("modifiable", meta.isModifiable());
			fileMaps.add(fileMap);
		});
		map.put("files", fileMaps);
		List<Map<String, Object>> shortcutMaps = new ArrayList<>();
		for (List<String> shortcut : shortcuts)
		{
			Map<String, Object> shortcutMap = new LinkedHashMap<>();
			shortcutMap.put("knownFolder", shortcut.get(0));
			shortcutMap.put("path", shortcut.get(1));
			shortcutMaps.add(shortcutMap);
		}
		map.put("shortcuts", shortcutMaps);
		map.put("uriSchemes", new ArrayList<>(uriSchemes));
		map.put("macosApplications", new ArrayList<>(macosApplications));
	}

	/**
	 * Reads what {@link #writeContainer(Map)} wrote.
	 */
	protected void readContainer(Map<String, Object> map)
	{
		for (Map<String, Object> fileMap : InventoryYaml.maps(map, "files"))
		{
			InstalledFileMeta meta = new InstalledFileMeta(InventoryYaml.required(fileMap, "sha1"),
				FileType.valueOf(InventoryYaml.required(fileMap, "type")), Boolean.TRUE.equals(fileMap.get("modifiable")));
			files.put(InventoryYaml.required(fileMap, "path"), meta);
		}
		for (Map<String, Object> shortcutMap : InventoryYaml.maps(map, "shortcuts"))
		{
			shortcuts.add(Arrays.asList(InventoryYaml.required(shortcutMap, "knownFolder"),
				InventoryYaml.required(shortcutMap, "path")));
		}
		uriSchemes.addAll(InventoryYaml.strings(map, "uriSchemes"));
		macosApplications.addAll(InventoryYaml.strings(map, "macosApplications"));
	}
}
