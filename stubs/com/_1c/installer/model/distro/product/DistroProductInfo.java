// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.product;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.installer.model.distro.file.FileInfo;
import com._1c.installer.model.distro.macos.MacosApplicationInfo;
import com._1c.installer.model.distro.net.UriSchemeInfo;
import com._1c.installer.model.distro.shortcut.ShortcutInfo;
import com._1c.installer.model.distro.sign.ArchiveSignatureStatus;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * A product of the distro with its components. Equal only to itself.
 */
@Immutable
public final class DistroProductInfo
{
	private final ProductKey productKey;
	private final String displayName;
	private final String copyrightPeriod;
	private final ByteSize ownSize;
	private final String logoImagePath;
	private final Map<String, ProductLocalization> localizations;
	private final List<String> languages;
	private final SemanticVersion installerVersion;
	private final MinimalHardwareRequirements hardwareRequirements;
	private final List<FileInfo> files;
	private final List<ShortcutInfo> shortcuts;
	private final List<UriSchemeInfo> uriSchemes;
	private final List<MacosApplicationInfo> macosApplications;
	private final List<DistroComponentInfo> components;
	private final Map<ComponentKey, DistroComponentInfo> componentsByKey;
	private final ArchiveSignatureStatus parSignatureStatus;

	/**
	 * @param displayName the name in the installer's language
	 * @param ownSize the size of the product's own files, without its components
	 * @param localizations texts by language code, in the order of the languages
	 * @param installerVersion the least installer version the product needs, or {@code null} for any
	 * @param parSignatureStatus the signature status of the product's archive
	 */
	public DistroProductInfo(ProductKey productKey, String displayName, String copyrightPeriod, ByteSize ownSize,
		@Nullable String logoImagePath, Map<String, ProductLocalization> localizations,
		@Nullable SemanticVersion installerVersion, MinimalHardwareRequirements hardwareRequirements,
		List<FileInfo> files, List<ShortcutInfo> shortcuts, List<UriSchemeInfo> uriSchemes,
		List<MacosApplicationInfo> macosApplications, List<DistroComponentInfo> components,
		ArchiveSignatureStatus parSignatureStatus)
	{
		this.productKey = Objects.requireNonNull(productKey, "productKey");
		this.displayName = Objects.requireNonNull(displayName, "displayName");
		this.copyrightPeriod = Objects.requireNonNull(copyrightPeriod, "copyrightPeriod");
		this.ownSize = Objects.requireNonNull(ownSize, "ownSize");
		this.logoImagePath = logoImagePath;
		this.localizations = ImmutableMap.copyOf(localizations);
		this.languages = ImmutableList.copyOf(this.localizations.keySet());
		this.installerVersion = installerVersion;
		this.hardwareRequirements = Objects.requireNonNull(hardwareRequirements, "hardwareRequirements");
		this.files = ImmutableList.copyOf(files);
		this.shortcuts = ImmutableList.copyOf(shortcuts);
		this.uriSchemes = ImmutableList.copyOf(uriSchemes);
		this.macosApplications = ImmutableList.copyOf(macosApplications);
		this.components = ImmutableList.copyOf(components);
		Map<ComponentKey, DistroComponentInfo> byKey = new LinkedHashMap<>();
		for (DistroComponentInfo component : components)
		{
			if (byKey.put(component.getComponentKey(), component) != null)
			{
				throw new IllegalArgumentException("Component " + component + " is twice in product " + productKey);
			}
		}
		this.componentsByKey = ImmutableMap.copyOf(byKey);
		this.parSignatureStatus = Objects.requireNonNull(parSignatureStatus, "parSignatureStatus");
	}

	@Nonnull
	public ProductKey getProductKey()
	{
		return productKey;
	}

	/**
	 * @return the name in the installer's language
	 */
	@Nonnull
	public String getDisplayName()
	{
		return displayName;
	}

	@Nonnull
	public String getCopyrightPeriod()
	{
		return copyrightPeriod;
	}

	/**
	 * @return the size of the product's own files, without its components
	 */
	@Nonnull
	public ByteSize getOwnSize()
	{
		return ownSize;
	}

	/**
	 * @return the manifest path of the logo inside the product, or {@code null}
	 */
	@Nullable
	public String getLogoImagePath()
	{
		return logoImagePath;
	}

	/**
	 * @return the language codes the product has texts in
	 */
	@Nonnull
	public List<String> getLanguages()
	{
		return languages;
	}

	/**
	 * @return the product's texts in the given language, if it has them
	 */
	@Nonnull
	public Optional<ProductLocalization> findLocalization(String lang)
	{
		return Optional.ofNullable(localizations.get(lang));
	}

	/**
	 * @return the product's own files, which go to the product folder
	 */
	@Nonnull
	public List<FileInfo> getFiles()
	{
		return files;
	}

	public boolean hasFiles()
	{
		return !files.isEmpty();
	}

	@Nonnull
	public List<ShortcutInfo> getShortcuts()
	{
		return shortcuts;
	}

	@Nonnull
	public List<UriSchemeInfo> getUriSchemes()
	{
		return uriSchemes;
	}

	@Nonnull
	public List<MacosApplicationInfo> getMacosApplications()
	{
		return macosApplications;
	}

	@Nonnull
	public List<DistroComponentInfo> getAllComponents()
	{
		return components;
	}

	/**
	 * @throws IllegalArgumentException if the product has no such component
	 */
	@Nonnull
	public DistroComponentInfo getComponent(ComponentKey key)
	{
		DistroComponentInfo component = componentsByKey.get(key);
		if (component == null)
		{
			throw new IllegalArgumentException("Product " + productKey + " has no component " + key);
		}
		return component;
	}

	/**
	 * @return the group of the given component, if it is in one
	 * @throws IllegalArgumentException if the product has no such component
	 */
	@Nonnull
	public Optional<ComponentGroupInfo> getGroup(ComponentKey key)
	{
		return Optional.ofNullable(getComponent(key).group());
	}

	/**
	 * @return those of the given keys that are no components of this product
	 */
	@Nonnull
	public Set<ComponentKey> findAbsentComponents(Set<ComponentKey> keys)
	{
		Set<ComponentKey> absent = new LinkedHashSet<>(keys);
		absent.removeAll(componentsByKey.keySet());
		return absent;
	}

	/**
	 * @return the own size plus the sizes of the given components
	 * @throws IllegalArgumentException if the product lacks one of the components
	 */
	@Nonnull
	public ByteSize getRequiredDiskSpace(Set<ComponentKey> components)
	{
		BigInteger bytes = ownSize.toBytes();
		for (ComponentKey key : components)
		{
			bytes = bytes.add(getComponent(key).getSize().toBytes());
		}
		return ByteSize.fromBytes(bytes);
	}

	/**
	 * @return the least installer version the product needs, or {@code null} if any will do
	 */
	@Nullable
	public SemanticVersion getInstallerVersion()
	{
		return installerVersion;
	}

	/**
	 * @return {@code true} if an installer of the given version may install the product
	 */
	public boolean canBeInstalled(SemanticVersion installerVersion)
	{
		return this.installerVersion == null || installerVersion.compareTo(this.installerVersion) >= 0;
	}

	@Nonnull
	public MinimalHardwareRequirements getHardwareRequirements()
	{
		return hardwareRequirements;
	}

	/**
	 * @return the signature status of the product's archive
	 */
	@Nonnull
	public ArchiveSignatureStatus getParSignatureStatus()
	{
		return parSignatureStatus;
	}

	@Override
	public String toString()
	{
		return productKey.toString();
	}
}
