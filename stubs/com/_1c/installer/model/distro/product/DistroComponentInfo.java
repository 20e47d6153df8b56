// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.product;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.installer.model.distro.component.ComponentInfo;
import com._1c.installer.model.distro.component.ComponentRingModule;
import com._1c.installer.model.distro.component.InclusionType;
import com._1c.installer.model.distro.file.FileInfo;
import com._1c.installer.model.distro.macos.MacosApplicationInfo;
import com._1c.installer.model.distro.net.UriSchemeInfo;
import com._1c.installer.model.distro.shortcut.ShortcutInfo;
import com._1c.installer.model.distro.sign.ArchiveSignatureStatus;
import com._1c.packaging.model.shared.ComponentKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * A component of a product in the distro.
 */
@Immutable
public final class DistroComponentInfo
	extends ComponentInfo
{
	private final String displayName;
	private final InclusionType inclusionType;
	private final boolean required;
	private final Set<ComponentKey> dependencies;
	private final Map<String, ComponentLocalization> localizations;
	private final List<String> languages;
	private final ComponentGroupInfo group;
	private final List<ComponentRingModule> ringModules;

	/**
	 * @param displayName the name in the installer's language
	 * @param dependencies keys of the components of the same product this one needs
	 * @param localizations texts by language code, in the order of the languages
	 * @param group the group the component belongs to, or {@code null}
	 */
	public DistroComponentInfo(ComponentKey componentKey, String displayName, InclusionType inclusionType,
		boolean required, ByteSize size, Set<ComponentKey> dependencies,
		Map<String, ComponentLocalization> localizations, @Nullable ComponentGroupInfo group, List<String> envPaths,
		List<ComponentRingModule> ringModules, List<FileInfo> files, List<ShortcutInfo> shortcuts,
		List<UriSchemeInfo> uriSchemes, List<MacosApplicationInfo> macosApplications,
		ArchiveSignatureStatus carSignatureStatus)
	{
		super(componentKey, size, envPaths, files, shortcuts, uriSchemes, macosApplications, carSignatureStatus);
		this.displayName = Objects.requireNonNull(displayName, "displayName");
		this.inclusionType = Objects.requireNonNull(inclusionType, "inclusionType");
		this.required = required;
		this.dependencies = ImmutableSet.copyOf(dependencies);
		this.localizations = ImmutableMap.copyOf(localizations);
		this.languages = ImmutableList.copyOf(this.localizations.keySet());
		this.group = group;
		this.ringModules = ImmutableList.copyOf(ringModules);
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
	public InclusionType getInclusionType()
	{
		return inclusionType;
	}

	@Override
	public boolean isSingleton()
	{
		return inclusionType == InclusionType.SINGLETON;
	}

	/**
	 * @return {@code true} if the component can't be left out or removed alone
	 */
	public boolean isRequired()
	{
		return required;
	}

	/**
	 * @return keys of the components of the same product this one needs
	 */
	@Nonnull
	public Set<ComponentKey> getDependencies()
	{
		return dependencies;
	}

	/**
	 * @return the language codes the component has texts in
	 */
	@Nonnull
	public List<String> getLanguages()
	{
		return languages;
	}

	/**
	 * @return the component's texts in the given language, if it has them
	 */
	@Nonnull
	public Optional<ComponentLocalization> findLocalization(String lang)
	{
		return Optional.ofNullable(localizations.get(lang));
	}

	@Nullable
	ComponentGroupInfo group()
	{
		return group;
	}

	@Nonnull
	public List<ComponentRingModule> getRingModules()
	{
		return ringModules;
	}

	public boolean hasRingModules()
	{
		return !ringModules.isEmpty();
	}
}
