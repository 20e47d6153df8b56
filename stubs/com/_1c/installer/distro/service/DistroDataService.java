// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.distro.service;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.frequency.Frequency;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.installer.glob.GlobToRegexpPatternConverter;
import com._1c.installer.model.distro.component.ComponentRingModule;
import com._1c.installer.model.distro.component.InclusionType;
import com._1c.installer.model.distro.distro.DistroInfo;
import com._1c.installer.model.distro.distro.InstallerComponent;
import com._1c.installer.model.distro.file.FileInfo;
import com._1c.installer.model.distro.macos.MacosApplicationInfo;
import com._1c.installer.model.distro.net.ShortcutReference;
import com._1c.installer.model.distro.net.UriSchemeInfo;
import com._1c.installer.model.distro.product.ComponentGroupInfo;
import com._1c.installer.model.distro.product.ComponentGroupLocalization;
import com._1c.installer.model.distro.product.ComponentLocalization;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.installer.model.distro.product.MinimalHardwareRequirements;
import com._1c.installer.model.distro.product.ProductLocalization;
import com._1c.installer.model.distro.shortcut.KnownFolder;
import com._1c.installer.model.distro.shortcut.ShortcutInfo;
import com._1c.installer.model.distro.sign.ArchiveSignatureStatus;
import com._1c.installer.model.distro.sign.DistroSignatureStatus;
import com._1c.installer.sign.IJarSignaturesValidator;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * {@link IDistroDataService} that reads a distro folder: the manifest {@code distro.yml} and the archives where
 * {@link DistroLayout} puts them. What the manifest leaves out (SHA-1 sums, sizes) is taken from the archives, and
 * every archive's signature is checked.
 */
@ThreadSafe
public class DistroDataService
	implements IDistroDataService
{
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final IJarSignaturesValidator signaturesValidator;
	private final Locale locale;

	private volatile Distro distro;

	/**
	 * @param locale the installer's locale, whose language gives the display names
	 */
	@Inject
	public DistroDataService(IJarSignaturesValidator signaturesValidator, @Named("InstallerLocale") Locale locale)
	{
		this.signaturesValidator = signaturesValidator;
		this.locale = locale;
	}

	@Override
	public void validateSourceDirectory(Path sourceDir)
	{
		Node manifest = loadManifest(sourceDir);
		manifest.node("distro");
		manifest.node("installer");
	}

	@Override
	public void readDistro(Path sourceDir)
		throws InterruptedException
	{
		Distro read = new DistroReader(sourceDir).read(loadManifest(sourceDir));
		distro = read;
		logger.info("Distro {} read from {}: products {}, installer {}, {}", read.info, sourceDir, read.products,
			read.info.getInstaller(), read.info.getSignatureStatus());
	}

	@Override
	public boolean isDistroExists()
	{
		return distro != null;
	}

	@Override
	@Nonnull
	public DistroInfo getDistroInfo()
	{
		return current().info;
	}

	@Override
	@Nonnull
	public Path getDarPath()
	{
		return current().darPath;
	}

	@Override
	@Nonnull
	public List<DistroProductInfo> getProducts()
	{
		Distro d = distro;
		return d == null ? Collections.emptyList() : d.products;
	}

	@Override
	@Nonnull
	public List<DistroProductInfo> getDefaultProducts()
	{
		Distro d = distro;
		return d == null ? Collections.emptyList() : d.defaultProducts;
	}

	@Override
	@Nonnull
	public DistroProductInfo getProduct(ProductKey key)
	{
		return findProduct(key).orElseThrow(() -> new IllegalArgumentException("The distro has no product " + key));
	}

	@Override
	@Nonnull
	public Optional<DistroProductInfo> findProduct(ProductKey key)
	{
		Distro d = distro;
		return d == null ? Optional.empty() : Optional.ofNullable(d.productsByKey.get(key));
	}

	@Override
	@Nonnull
	public Set<ProductKey> findAbsentProducts(Set<ProductKey> keys)
	{
		return keys.stream()
			.filter(key -> findProduct(key).isEmpty())
			.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	@Override
	@Nonnull
	public Set<DistroProductInfo> findDistroProductInfos(String id, @Nullable String version, @Nullable String arch)
	{
		Pattern idPattern = GlobToRegexpPatternConverter.convertGlobToRegexp(id);
		Pattern versionPattern = version == null ? null : GlobToRegexpPatternConverter.convertGlobToRegexp(version);
		Pattern archPattern = arch == null ? null
			: GlobToRegexpPatternConverter.convertGlobToRegexp(arch.toLowerCase(Locale.ROOT));
		return getProducts().stream()
			.filter(p -> idPattern.matcher(p.getProductKey().getId()).matches())
			.filter(p -> versionPattern == null
				|| versionPattern.matcher(p.getProductKey().getVersion().toString()).matches())
			.filter(p -> archPattern == null
				|| archPattern.matcher(p.getProductKey().getArchitecture().getName()).matches())
			.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	@Override
	@Nonnull
	public Set<DistroComponentInfo> findDistroComponentInfos(ProductKey product, String componentId,
		@Nullable String version)
	{
		Pattern idPattern = GlobToRegexpPatternConverter.convertGlobToRegexp(componentId);
		Pattern versionPattern = version == null ? null : GlobToRegexpPatternConverter.convertGlobToRegexp(version);
		return findProduct(product).map(DistroProductInfo::getAllComponents).orElse(Collections.emptyList()).stream()
			.filter(c -> idPattern.matcher(c.getComponentKey().getId()).matches())
			.filter(c -> versionPattern == null
				|| versionPattern.matcher(c.getComponentKey().getVersion().toString()).matches())
			.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	@Override
	@Nonnull
	public Optional<URL> getFileUrl(ProductKey product, String pathInProduct)
	{
		Distro d = distro;
		if (d == null || !d.productsByKey.containsKey(product))
		{
			return Optional.empty();
		}
		Path par = DistroLayout.getProductArchiveLocation(d.darPath, product);
		if (!Files.isRegularFile(par))
		{
			return Optional.empty();
		}
		String entryName = DistroLayout.DATA_ROOT + ManifestPaths.toRelativePath(pathInProduct);
		try (JarFile jar = new JarFile(par.toFile(), false))
		{
			JarEntry entry = jar.getJarEntry(entryName);
			if (entry == null || entry.isDirectory())
			{
				return Optional.empty();
			}
			String entryPath = new URI(null, null, entryName, null).getRawPath();
			return Optional.of(new URL("jar:" + par.toUri() + "!/" + entryPath));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Can't read " + par, e);
		}
		catch (URISyntaxException e)
		{
			throw new IllegalArgumentException("Bad file path " + pathInProduct, e);
		}
	}

	@Override
	@Nonnull
	public Stream<JarEntry> dataStream(JarFile archive)
	{
		return archive.stream().filter(entry -> entry.getName().startsWith(DistroLayout.DATA_ROOT));
	}

	private Distro current()
	{
		Distro d = distro;
		if (d == null)
		{
			throw new IllegalStateException("No distro has been read");
		}
		return d;
	}

	private static Node loadManifest(@Nullable Path sourceDir)
	{
		if (sourceDir == null)
		{
			throw new IllegalArgumentException("No distro folder is given");
		}
		if (!Files.isDirectory(sourceDir))
		{
			throw new IllegalArgumentException(Files.exists(sourceDir) ? sourceDir + " is not a folder"
				: "The folder " + sourceDir + " does not exist");
		}
		Path manifest = sourceDir.resolve(DistroLayout.MANIFEST);
		if (!Files.isRegularFile(manifest))
		{
			throw new IllegalArgumentException(
				"The folder " + sourceDir + " holds no distro: it has no " + DistroLayout.MANIFEST);
		}
		try (Reader reader = Files.newBufferedReader(manifest, StandardCharsets.UTF_8))
		{
			return new Node(new Yaml(new SafeConstructor(new LoaderOptions())).load(reader), "top level");
		}
		catch (IOException | YAMLException e)
		{
			throw new IllegalArgumentException("The distro manifest " + manifest + " can't be read: " + e.getMessage(),
				e);
		}
	}

	/**
	 * A distro that was read; never changed.
	 */
	@Immutable
	private static final class Distro
	{
		private final Path darPath;
		private final DistroInfo info;
		private final List<DistroProductInfo> products;
		private final List<DistroProductInfo> defaultProducts;
		private final Map<ProductKey, DistroProductInfo> productsByKey;

		private Distro(Path darPath, DistroInfo info, List<DistroProductInfo> products,
			List<DistroProductInfo> defaultProducts)
		{
			this.darPath = darPath;
			this.info = info;
			this.products = ImmutableList.copyOf(products);
			this.defaultProducts = ImmutableList.copyOf(defaultProducts);
			this.productsByKey = products.stream()
				.collect(ImmutableMap.toImmutableMap(DistroProductInfo::getProductKey, p -> p));
		}
	}

	/**
	 * What an archive holds: its signature status, the SHA-1 sums of its files and their total size.
	 */
	private static final class Archive
	{
		private static final Archive NONE = new Archive(null, ArchiveSignatureStatus.ok(), Collections.emptyMap(),
			BigInteger.ZERO);

		private final Path file;
		private final ArchiveSignatureStatus status;
		private final Map<String, String> sha1s;
		private final BigInteger size;

		private Archive(@Nullable Path file, ArchiveSignatureStatus status, Map<String, String> sha1s, BigInteger size)
		{
			this.file = file;
			this.status = status;
			this.sha1s = sha1s;
			this.size = size;
		}
	}

	/**
	 * Reads one distro folder into the model.
	 */
	private final class DistroReader
	{
		private final Path darPath;
		private boolean anyWarning;

		private DistroReader(Path darPath)
		{
			this.darPath = darPath;
		}

		private Distro read(Node manifest)
			throws InterruptedException
		{
			Node distroNode = manifest.node("distro");
			OsType os = distroNode.enumValue("os", OsType.class, null);
			Architecture arch = distroNode.enumValue("arch", Architecture.class, null);
			DistroKey key = new DistroKey(distroNode.string("id"), distroNode.version("version"), os, arch);
			InstallerComponent installer = readInstaller(manifest.node("installer"), os, arch);

			List<DistroProductInfo> products = new ArrayList<>();
			List<DistroProductInfo> defaultProducts = new ArrayList<>();
			Set<ProductKey> keys = new HashSet<>();
			for (Node productNode : manifest.nodes("products"))
			{
				DistroProductInfo product = readProduct(productNode, os, arch);
				if (!keys.add(product.getProductKey()))
				{
					throw productNode.error("product " + product + " is there twice");
				}
				products.add(product);
				if (productNode.bool("default", false))
				{
					defaultProducts.add(product);
				}
			}

			List<String> languages = distroNode.strings("languages");
			if (languages.isEmpty())
			{
				Set<String> productLanguages = new LinkedHashSet<>();
				products.forEach(p -> productLanguages.addAll(p.getLanguages()));
				languages = new ArrayList<>(productLanguages);
			}
			DistroInfo info = new DistroInfo(key, languages, installer, new DistroSignatureStatus(anyWarning));
			return new Distro(darPath, info, products, defaultProducts);
		}

		private InstallerComponent readInstaller(Node node, OsType os, Architecture arch)
			throws InterruptedException
		{
			String id = node.string("id", InstallerComponent.ID);
			if (!InstallerComponent.ID.equals(id))
			{
				throw node.error("the installer's id must be " + InstallerComponent.ID);
			}
			ComponentKey key = new ComponentKey(id, node.version("version"), node.enumValue("os", OsType.class, os),
				node.enumValue("arch", Architecture.class, arch));
			Archive archive = readArchive(DistroLayout.getComponentArchiveLocation(darPath, key));
			List<ShortcutInfo> shortcuts = readShortcuts(node);
			return new InstallerComponent(key, size(node, "size", archive), paths(node, "envPaths"),
				readFiles(node, archive), shortcuts, readUriSchemes(node, shortcuts), readMacosApplications(node),
				archive.status);
		}

		private DistroProductInfo readProduct(Node node, OsType os, Architecture arch)
			throws InterruptedException
		{
			ProductKey key = new ProductKey(node.string("id"), node.version("version"),
				node.enumValue("os", OsType.class, os), node.enumValue("arch", Architecture.class, arch));
			Path par = DistroLayout.getProductArchiveLocation(darPath, key);
			Archive archive = node.nodes("files").isEmpty() && !Files.exists(par) ? Archive.NONE : readArchive(par);

			Map<String, ProductLocalization> localizations = new LinkedHashMap<>();
			node.nodesByKey("localizations").forEach((lang, l) -> localizations.put(lang,
				new ProductLocalization(l.string("name"), l.string("description", ""), l.string("vendor", ""))));
			ProductLocalization localization = localized(localizations);

			Map<String, ComponentGroupInfo> groups = new HashMap<>();
			for (Node groupNode : node.nodes("groups"))
			{
				Map<String, ComponentGroupLocalization> names = new LinkedHashMap<>();
				groupNode.nodesByKey("localizations")
					.forEach((lang, l) -> names.put(lang, new ComponentGroupLocalization(l.string("name"))));
				ComponentGroupInfo group = new ComponentGroupInfo(groupNode.string("id"), names);
				if (groups.put(group.getId(), group) != null)
				{
					throw groupNode.error("group " + group + " is there twice");
				}
			}

			Map<String, ComponentKey> componentKeys = new HashMap<>();
			for (Node componentNode : node.nodes("components"))
			{
				ComponentKey componentKey = new ComponentKey(componentNode.string("id"),
					componentNode.version("version"),
					componentNode.enumValue("os", OsType.class, key.getOsType()),
					componentNode.enumValue("arch", Architecture.class, key.getArchitecture()));
				if (componentKeys.put(componentKey.getId(), componentKey) != null)
				{
					throw componentNode.error("component " + componentKey.getId() + " is there twice");
				}
			}
			List<DistroComponentInfo> components = new ArrayList<>();
			for (Node componentNode : node.nodes("components"))
			{
				components.add(readComponent(componentNode, componentKeys, groups));
			}

			Node hardware = node.optionalNode("hardware");
			BigInteger memory = hardware == null ? null : hardware.number("memory");
			BigInteger frequencyMHz = hardware == null ? null : hardware.number("frequencyMHz");
			BigInteger cores = hardware == null ? null : hardware.number("cores");
			MinimalHardwareRequirements requirements = new MinimalHardwareRequirements(
				memory == null ? null : ByteSize.fromBytes(memory),
				frequencyMHz == null ? null : Frequency.fromHertz(frequencyMHz.longValueExact() * 1_000_000L),
				cores == null ? null : cores.intValueExact());

			String installerVersion = node.string("installerVersion", null);
			List<ShortcutInfo> shortcuts = readShortcuts(node);
			return new DistroProductInfo(key, localization == null ? key.getId() : localization.getName(),
				node.string("copyrightPeriod", ""), size(node, "ownSize", archive), node.string("logoImagePath", null),
				localizations, installerVersion == null ? null : node.version("installerVersion"), requirements,
				readFiles(node, archive), shortcuts, readUriSchemes(node, shortcuts), readMacosApplications(node),
				components, archive.status);
		}

		private DistroComponentInfo readComponent(Node node, Map<String, ComponentKey> componentKeys,
			Map<String, ComponentGroupInfo> groups)
			throws InterruptedException
		{
			ComponentKey key = componentKeys.get(node.string("id"));
			Archive archive = readArchive(DistroLayout.getComponentArchiveLocation(darPath, key));

			Map<String, ComponentLocalization> localizations = new LinkedHashMap<>();
			node.nodesByKey("localizations").forEach((lang, l) -> localizations.put(lang,
				new ComponentLocalization(l.string("name"), l.string("description", ""))));
			ComponentLocalization localization = localized(localizations);

			Set<ComponentKey> dependencies = new LinkedHashSet<>();
			for (String id : node.strings("dependsOn"))
			{
				ComponentKey dependency = componentKeys.get(id);
				if (dependency == null || dependency.equals(key))
				{
					throw node.error("it can't depend on " + id);
				}
				dependencies.add(dependency);
			}

			String groupId = node.string("group", null);
			ComponentGroupInfo group = groupId == null ? null : groups.get(groupId);
			if (groupId != null && group == null)
			{
				throw node.error("there is no group " + groupId);
			}

			List<ComponentRingModule> ringModules = new ArrayList<>();
			for (Node ringNode : node.nodes("ringModules"))
			{
				ringModules.add(new ComponentRingModule(ringNode.string("name"),
					ManifestPaths.toRelativePath(ringNode.string("file"))));
			}

			List<ShortcutInfo> shortcuts = readShortcuts(node);
			return new DistroComponentInfo(key, localization == null ? key.getId() : localization.getName(),
				node.enumValue("inclusion", InclusionType.class, InclusionType.GENERAL), node.bool("required", false),
				size(node, "size", archive), dependencies, localizations, group, paths(node, "envPaths"), ringModules,
				readFiles(node, archive), shortcuts, readUriSchemes(node, shortcuts), readMacosApplications(node),
				archive.status);
		}

		private <T> T localized(Map<String, T> localizations)
		{
			T localization = localizations.get(locale.getLanguage());
			return localization != null || localizations.isEmpty() ? localization
				: localizations.values().iterator().next();
		}

		private ByteSize size(Node node, String key, Archive archive)
		{
			BigInteger size = node.number(key);
			return ByteSize.fromBytes(size != null ? size : archive.size);
		}

		private List<String> paths(Node node, String key)
		{
			return node.strings(key).stream().map(ManifestPaths::toRelativePath).collect(Collectors.toList());
		}

		private List<FileInfo> readFiles(Node node, Archive archive)
		{
			List<FileInfo> files = new ArrayList<>();
			for (Node fileNode : node.nodes("files"))
			{
				String path = ManifestPaths.toRelativePath(fileNode.string("path"));
				String sha1 = archive.sha1s.get(path);
				if (sha1 == null)
				{
					throw fileNode.error("the file " + path + " is not in the archive " + archive.file);
				}
				if (!sha1.equalsIgnoreCase(fileNode.string("sha1", sha1)))
				{
					throw fileNode.error("the SHA-1 of " + path + " differs from that in the archive " + archive.file);
				}
				files.add(new FileInfo(path, sha1, fileNode.bool("executable", false),
					fileNode.bool("modifiable", false)));
			}
			return files;
		}

		private List<ShortcutInfo> readShortcuts(Node node)
		{
			List<ShortcutInfo> shortcuts = new ArrayList<>();
			Set<String> ids = new HashSet<>();
			for (Node s : node.nodes("shortcuts"))
			{
				ShortcutInfo shortcut = new ShortcutInfo(s.string("id"),
					s.enumValue("knownFolder", KnownFolder.class, null), s.string("path"),
					ManifestPaths.toRelativePath(s.string("target")), s.string("args", null),
					s.string("workingDirectory", null), s.string("icon", null), s.string("description", ""),
					s.bool("runAsAdmin", false));
				if (!ids.add(shortcut.getId()))
				{
					throw s.error("shortcut " + shortcut.getId() + " is there twice");
				}
				shortcuts.add(shortcut);
			}
			return shortcuts;
		}

		private List<UriSchemeInfo> readUriSchemes(Node node, List<ShortcutInfo> shortcuts)
		{
			List<UriSchemeInfo> uriSchemes = new ArrayList<>();
			for (Node u : node.nodes("uriSchemes"))
			{
				String shortcut = u.string("shortcut", null);
				if (shortcut != null && shortcuts.stream().noneMatch(s -> s.getId().equals(shortcut)))
				{
					throw u.error("there is no shortcut " + shortcut);
				}
				String target = u.string("target", shortcut != null ? "" : null);
				if (target == null)
				{
					throw u.error("it needs a target or a shortcut");
				}
				uriSchemes.add(new UriSchemeInfo(u.string("protocol"), u.string("name", null), target,
					u.string("args", null), u.string("icon", null),
					shortcut == null ? null : new ShortcutReference(shortcut)));
			}
			return uriSchemes;
		}

		private List<MacosApplicationInfo> readMacosApplications(Node node)
		{
			List<MacosApplicationInfo> applications = new ArrayList<>();
			for (Node a : node.nodes("macosApplications"))
			{
				applications.add(new MacosApplicationInfo(a.string("path"), a.strings("protocols")));
			}
			return applications;
		}

		private Archive readArchive(Path file)
			throws InterruptedException
		{
			if (Thread.interrupted())
			{
				throw new InterruptedException("Reading the distro " + darPath + " was interrupted");
			}
			if (!Files.isRegularFile(file))
			{
				throw new IllegalArgumentException("The archive " + file + " is missing");
			}
			ArchiveSignatureStatus status = signaturesValidator.validate(file);
			if (status.hasSignatureWarning())
			{
				anyWarning = true;
				logger.warn("Signature warning: {}", status);
			}
			Map<String, String> sha1s = new HashMap<>();
			BigInteger size = BigInteger.ZERO;
			byte[] buffer = new byte[64 * 1024];
			try (JarFile jar = new JarFile(file.toFile(), false))
			{
				for (JarEntry entry : (Iterable<JarEntry>) dataStream(jar)::iterator)
				{
					if (entry.isDirectory())
					{
						continue;
					}
					MessageDigest digest = MessageDigest.getInstance("SHA-1");
					long length = 0;
					try (InputStream in = jar.getInputStream(entry))
					{
						int n;
						while ((n = in.read(buffer)) > 0)
						{
							digest.update(buffer, 0, n);
							length += n;
						}
					}
					sha1s.put(entry.getName().substring(DistroLayout.DATA_ROOT.length()),
						HexFormat.of().formatHex(digest.digest()));
					size = size.add(BigInteger.valueOf(length));
				}
			}
			catch (IOException e)
			{
				throw new UncheckedIOException("Can't read the archive " + file, e);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new IllegalStateException(e);
			}
			return new Archive(file, status, sha1s, size);
		}
	}

	/**
	 * A mapping of the manifest with where it is, for messages.
	 */
	private static final class Node
	{
		private final Map<?, ?> map;
		private final String location;

		private Node(@Nullable Object value, String location)
		{
			this.location = location;
			if (!(value instanceof Map))
			{
				throw error("a mapping is expected");
			}
			this.map = (Map<?, ?>) value;
		}

		private IllegalArgumentException error(String message)
		{
			return new IllegalArgumentException(DistroLayout.MANIFEST + ", " + location + ": " + message);
		}

		private String where(String key)
		{
			return "top level".equals(location) ? key : location + '.' + key;
		}

		private Node node(String key)
		{
			Node node = optionalNode(key);
			if (node == null)
			{
				throw error("'" + key + "' is missing");
			}
			return node;
		}

		@Nullable
		private Node optionalNode(String key)
		{
			Object value = map.get(key);
			return value == null ? null : new Node(value, where(key));
		}

		private List<Node> nodes(String key)
		{
			List<Node> nodes = new ArrayList<>();
			List<?> values = list(key);
			for (int i = 0; i < values.size(); i++)
			{
				nodes.add(new Node(values.get(i), where(key) + '[' + i + ']'));
			}
			return nodes;
		}

		private Map<String, Node> nodesByKey(String key)
		{
			Map<String, Node> nodes = new LinkedHashMap<>();
			Node node = optionalNode(key);
			if (node != null)
			{
				node.map.forEach((k, v) -> nodes.put(String.valueOf(k), new Node(v, node.where(String.valueOf(k)))));
			}
			return nodes;
		}

		private List<String> strings(String key)
		{
			List<String> strings = new ArrayList<>();
			for (Object value : list(key))
			{
				if (value == null || value instanceof Map || value instanceof List)
				{
					throw error("'" + key + "' must be a list of texts");
				}
				strings.add(value.toString());
			}
			return strings;
		}

		private List<?> list(String key)
		{
			Object value = map.get(key);
			if (value == null)
			{
				return Collections.emptyList();
			}
			if (!(value instanceof List))
			{
				throw error("'" + key + "' must be a list");
			}
			return (List<?>) value;
		}

		private String string(String key)
		{
			String value = string(key, null);
			if (value == null)
			{
				throw error("'" + key + "' is missing");
			}
			return value;
		}

		@Nullable
		private String string(String key, @Nullable String defaultValue)
		{
			Object value = map.get(key);
			if (value == null)
			{
				return defaultValue;
			}
			if (value instanceof Map || value instanceof List)
			{
				throw error("'" + key + "' must be a text");
			}
			return value.toString();
		}

		private boolean bool(String key, boolean defaultValue)
		{
			Object value = map.get(key);
			if (value != null && !(value instanceof Boolean))
			{
				throw error("'" + key + "' must be true or false");
			}
			return value == null ? defaultValue : (Boolean) value;
		}

		@Nullable
		private BigInteger number(String key)
		{
			Object value = map.get(key);
			if (value != null && !(value instanceof Integer || value instanceof Long || value instanceof BigInteger))
			{
				throw error("'" + key + "' must be a whole number");
			}
			return value == null ? null : new BigInteger(value.toString());
		}

		private SemanticVersion version(String key)
		{
			try
			{
				return SemanticVersion.parse(string(key));
			}
			catch (IllegalArgumentException e)
			{
				throw error("'" + key + "': " + e.getMessage());
			}
		}

		private <E extends Enum<E>> E enumValue(String key, Class<E> type, @Nullable E defaultValue)
		{
			String value = defaultValue == null ? string(key) : string(key, null);
			if (value == null)
			{
				return defaultValue;
			}
			try
			{
				return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
			}
			catch (IllegalArgumentException e)
			{
				throw error("'" + key + "' must be one of " + Arrays.toString(type.getEnumConstants()) + ", not "
					+ value);
			}
		}
	}
}
