package com._1c.installer.logic.impl.reportmanager;

import static com._1c.installer.logic.impl.reportmanager.IMessagesList.Messages;

import com._1c.chassis.gears.versions.SemanticVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CaseFormat;
import com.google.common.io.Files;
import com.google.common.primitives.Primitives;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.introspector.PropertyUtils;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * YAML presentation of the model.
 * <p>
 * From class names determines names of fields. Hyphens "-" instead of upper character in the Java code.
 * <p>
 * <code>
 *     <pre>
 *          {@code
 *              class Student {
 *                  String firstName;
 *              }
 *          }
 *     </pre>
 * </code>
 * <p>
 * =>
 * <p>
 * <code>
 *     <pre>
 *         first-name: value
 *     </pre>
 * </code>
 */
public final class ReportModelYamlPersister
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ReportModelYamlPersister.class);

	/**
	 * Tags for which no correct/right tag for implicit resolver can be done
	 */
	private static final List<String> NON_RESOLVED_TAGS =
		Arrays.asList(Tag.BOOL.getValue(), Tag.INT.getValue(), Tag.STR.getValue());

	/**
	 * Writes the object into file in YAML format.
	 *
	 * @param path path to the file
	 * @param obj object
	 * @param <T> type of the object to write into file as YAML
	 */
	<T> void store(Path path, T obj)
	{
		try
		{
			// The whole file is rewritten with the UTF-8 bytes of the document.
			Files.write(convertObjectToYaml(obj).getBytes(StandardCharsets.UTF_8), path.toFile());
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Restores an object from the YAML file.
	 *
	 * @param path path to the file with YAML presentation of the object
	 * @param clazz interface class for the object
	 * @param <T> type of the object
	 *
	 * @return result wrapped with {@link Optional}
	 */
	<T> Optional<T> load(Path path, Class<T> clazz)
	{
		try
		{
			String yaml = Files.asCharSource(path.toFile(), StandardCharsets.UTF_8).read();
			return Optional.of(restoreObjectFromYaml(yaml, clazz));
		}
		catch (IOException e)
		{
			// A missing or unreadable file is logged without a stack trace and treated as no data.
			LOGGER.info(Messages.cannotLoadFile());
			return Optional.empty();
		}
		catch (YAMLException e)
		{
			// Malformed YAML also yields an empty result, but is logged with its cause.
			LOGGER.warn(Messages.cannotDeserializeData(), e);
			return Optional.empty();
		}
	}

	@VisibleForTesting
	String convertObjectToYaml(Object obj)
	{
		try
		{
			LinkedHashMap<String, Object> map = new LinkedHashMap<>();
			convertObjectToMap(obj, null, map);
			// The root is stored under the null key, so the dumped document is the root's own
			// mapping with no wrapper key.
			return createYaml(false).dump(map.get(null));
		}
		catch (Exception e)
		{
			// Any conversion failure, including reflection errors, surfaces as
			// IllegalArgumentException.
			throw new IllegalArgumentException(Messages.cannotConvertToString(), e);
		}
	}

	@VisibleForTesting
	<T> T restoreObjectFromYaml(String yaml, Class<T> clazz)
	{
		// Only this instance maps dashed keys back to field names; dumping needs no renaming
		// because keys were already rewritten while building the map.
		return createYaml(true).loadAs(yaml, clazz);
	}

	/**
	 * The same as {@link Yaml#dump(Object data)}, but all strings will be dumped as "plain value", without quotes.
	 * Also we rename fields. Dashes instead camel case.
	 * @param obj object to be dumped
	 * @param fieldName field name in YAML
	 * @param map output point
	 */
	@SuppressWarnings("unchecked")
	private void convertObjectToMap(Object obj, @Nullable String fieldName, LinkedHashMap<String, Object> map)
	{
		// obj is never null here: null field values and null list items are filtered before
		// recursion.
		Class<?> clazz = obj.getClass();

		if (Collection.class.isAssignableFrom(clazz))
		{
			//noinspection rawtypes
			Collection collection = (Collection) obj;
			List<Object> list = new ArrayList<>();
			map.put(fieldName, list);
			for (Object item : collection)
			{
				if (item == null)
				{
					// Null items become empty strings so the list keeps its length and positions.
					list.add("");
				}
				else
				{
					LinkedHashMap<String, Object> listObj = new LinkedHashMap<>();
					// Each item goes through the same dispatch into a one-entry map and only its
					// value is kept.
					convertObjectToMap(item, fieldName, listObj);
					list.addAll(listObj.values());
				}
			}
		}
		else if (Map.class.isAssignableFrom(clazz))
		{
			// yaml without string quotes for dump Map
			Map<String, String> copyOfMap = new HashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet())
			{
				// Keys and values become strings; a null becomes the text "null", and keys that
				// stringify alike collapse into one entry.
				copyOfMap.put(Objects.toString(e.getKey()),
					Objects.toString(e.getValue()));
			}
			// the order is also important for dump Map
			map.put(fieldName, new TreeMap<>(copyOfMap));
		}
		else if (clazz.isEnum())
		{
			// uppercase for value is important for restoring
			map.put(fieldName, obj.toString().toUpperCase());
		}
		else if (isSimpleClass(clazz))
		{
			// yaml without string quotes
			map.put(fieldName, obj.toString());
		}
		else if (clazz.equals(SemanticVersion.class))
		{
			map.put(fieldName, obj.toString());
		}
		else
		{
			LinkedHashMap<String, Object> myObj = new LinkedHashMap<>();
			map.put(fieldName, myObj);
			for (Field field : getFields(obj.getClass()))
			{
				field.setAccessible(true);
				Object value;
				try
				{
					value = field.get(obj);
				}
				catch (Exception e)
				{
					throw new IllegalArgumentException(Messages.cannotExtractFieldValue(field.getName()), e);
				}
				// Null fields are omitted, so on loading they keep the object's default values.
				if (value != null)
				{
					// Key example: "firstName" is written as "first-name".
					convertObjectToMap(value, dashes(field.getName()), myObj);
				}
			}
		}
	}

	private static boolean isSimpleClass(Class<?> clazz)
	{
		return clazz.isPrimitive() ||
			Primitives.isWrapperType(clazz) ||
			String.class.equals(clazz);
	}

	/**
	 * All declared fields for this class and its superclasses (synthetic excepted).
	 *
	 * @param clazz class
	 *
	 * @return collection of fields
	 */
	private static Collection<Field> getFields(Class<?> clazz)
	{
		List<Field> result = new ArrayList<>();
		Class<?> klass = clazz;
		do
		{
			// add superclass fields
			result.addAll(0, Arrays.asList(klass.getDeclaredFields()));
			klass = klass.getSuperclass();
		}
		while (!klass.equals(Object.class));
		// Synthetic fields, such as an inner class's reference to its outer instance, are not
		// written.
		result.removeIf(Field::isSynthetic);

		return result;
	}

	private static String dashes(String name)
	{
		StringBuilder builder = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// Every upper-case letter gets its own dash: "httpURL" becomes "http-u-r-l", which the
			// loader turns back into "httpURL".
			if (Character.isUpperCase(c))
			{
				builder.append("-").append(Character.toLowerCase(c));
			}
			else
			{
				builder.append(c);
			}
		}
		return builder.toString();
	}

	private static Yaml createYaml(boolean convertDashes)
	{
		Constructor constructor = new Constructor();
		constructor.setPropertyUtils(new PropertyUtils()
		{
			@Override
			public Property getProperty(Class<?> type, String name)
			{
				// Example: "first-name" becomes "FirstName" and then "firstName".
				String newName = convertDashes ? convertCamelCase(name) : name;
				return super.getProperty(type, newName);
			}

			private String convertCamelCase(String name)
			{
				String newName = CaseFormat.LOWER_HYPHEN.to(CaseFormat.UPPER_CAMEL, name);
				// UPPER_CAMEL capitalizes the first letter, so it is lowered to match the field
				// name.
				return Character.toLowerCase(newName.charAt(0)) + newName.substring(1);
			}
		});

		return createYaml(constructor);
	}

	private static Yaml createYaml(Constructor constructor)
	{
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);
		options.setPrettyFlow(true);
		options.setCanonical(false);
		options.setLineBreak(DumperOptions.LineBreak.getPlatformLineBreak());

		return new Yaml(
			constructor,
			new ConfigRepresenter(),
			options,
			new Resolver()
			{
				// resolver needs for correct reading our own non-standard enumerations etc,
				// so implicit resolver for simple tags will be removed
				@Override
				public void addImplicitResolver(Tag tag, Pattern regexp, String first)
				{
					// Filters the bool, int and str resolvers as the base resolver registers them.
					if (!NON_RESOLVED_TAGS.contains(tag.getValue()))
					{
						super.addImplicitResolver(tag, regexp, first);
					}
				}
			}
		);
	}

	private static final class ConfigRepresenter extends Representer
	{
		private ConfigRepresenter()
		{
			// Nulls are written as an empty plain scalar instead of the word null.
			nullRepresenter = new ConfigRepresentNull();
		}
	}

	private static class ConfigRepresentNull implements Represent
	{
		public Node representData(Object data)
		{
			return new ScalarNode(Tag.NULL, "", null, null, DumperOptions.ScalarStyle.PLAIN);
		}
	}
}
