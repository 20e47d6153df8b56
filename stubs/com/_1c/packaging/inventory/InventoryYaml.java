// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.OsType;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Reads and writes the inventory files as YAML made of plain maps, lists and strings.
 * Uses plain file streams, which an interrupt does not close.
 */
final class InventoryYaml
{
	private InventoryYaml()
	{
	}

	/**
	 * @return the map in the file
	 * @throws IllegalArgumentException if the file does not hold a map
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> read(Path file) throws IOException
	{
		try (InputStream in = new FileInputStream(file.toFile()))
		{
			Object data = new Yaml(new SafeConstructor(new LoaderOptions()))
				.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			if (!(data instanceof Map))
				throw new IllegalArgumentException("Not a map: " + file);
			return (Map<String, Object>) data;
		}
	}

	/**
	 * Writes the map to the file and forces it to the disk.
	 */
	static void write(Path file, Map<String, Object> data) throws IOException
	{
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (FileOutputStream out = new FileOutputStream(file.toFile());
			Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8))
		{
			new Yaml(options).dump(data, writer);
			writer.flush();
			out.getFD().sync();
		}
	}

	/**
	 * @return a new map with the four parts of a key
	 */
	static Map<String, Object> keyMap(String id, SemanticVersion version, OsType osType, Architecture architecture)
	{
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", id);
		map.put("version", version.toString());
		map.put("os", osType.name());
		map.put("arch", architecture.name());
		return map;
	}

	static SemanticVersion version(Map<?, ?> map)
	{
		return SemanticVersion.parse(required(map, "version"));
	}

	static OsType osType(Map<?, ?> map)
	{
		return OsType.valueOf(required(map, "os"));
	}

	static Architecture architecture(Map<?, ?> map)
	{
		return Architecture.valueOf(required(map, "arch"));
	}

	/**
	 * @throws IllegalArgumentException if the value is missing
	 */
	static String required(Map<?, ?> map, String key)
	{
		String value = string(map, key);
		if (value == null)
			throw new IllegalArgumentException("Missing " + key);
		return value;
	}

	@Nullable
	static String string(Map<?, ?> map, String key)
	{
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * @return the list of maps under the key, empty if absent
	 */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> maps(Map<?, ?> map, String key)
	{
		Object value = map.get(key);
		return value == null ? Collections.emptyList() : (List<Map<String, Object>>) value;
	}

	/**
	 * @return the strings under the key, empty if absent
	 */
	static List<String> strings(Map<?, ?> map, String key)
	{
		Object value = map.get(key);
		List<String> result = new ArrayList<>();
		if (value != null)
		{
			for (Object item : (List<?>) value)
				result.add(item.toString());
		}
		return result;
	}

	/**
	 * @return the map of language to text under the key, empty if absent
	 */
	static Map<String, String> localized(Map<?, ?> map, String key)
	{
		Object value = map.get(key);
		Map<String, String> result = new LinkedHashMap<>();
		if (value != null)
			((Map<?, ?>) value).forEach((language, text) -> result.put(language.toString(), text.toString()));
		return result;
	}

	/**
	 * @return the text in the language, else the first one, else {@code null}
	 */
	@Nullable
	static String localize(Map<String, String> texts, String language)
	{
		String text = texts.get(language);
		return text != null || texts.isEmpty() ? text : texts.values().iterator().next();
	}

	/**
	 * Sets or, for {@code null}, removes the text of the language.
	 */
	static void putLocalized(Map<String, String> texts, String language, @Nullable String text)
	{
		if (text == null)
			texts.remove(language);
		else
			texts.put(language, text);
	}
}
