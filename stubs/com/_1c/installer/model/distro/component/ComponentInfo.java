// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.component;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.installer.model.distro.file.FileInfo;
import com._1c.installer.model.distro.macos.MacosApplicationInfo;
import com._1c.installer.model.distro.net.UriSchemeInfo;
import com._1c.installer.model.distro.shortcut.ShortcutInfo;
import com._1c.installer.model.distro.sign.ArchiveSignatureStatus;
import com._1c.packaging.model.shared.ComponentKey;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * What a component of a product and the installer component have in common: the contents of a {@code .car}
 * archive of the distro.
 */
@Immutable
public abstract class ComponentInfo
{
	private final ComponentKey componentKey;
	private final ByteSize size;
	private final List<String> envPaths;
	private final List<FileInfo> files;
	private final List<ShortcutInfo> shortcuts;
	private final List<UriSchemeInfo> uriSchemes;
	private final List<MacosApplicationInfo> macosApplications;
	private final ArchiveSignatureStatus carSignatureStatus;

	protected ComponentInfo(ComponentKey componentKey, ByteSize size, List<String> envPaths, List<FileInfo> files,
		List<ShortcutInfo> shortcuts, List<UriSchemeInfo> uriSchemes, List<MacosApplicationInfo> macosApplications,
		ArchiveSignatureStatus carSignatureStatus)
	{
		this.componentKey = Objects.requireNonNull(componentKey, "componentKey");
		this.size = Objects.requireNonNull(size, "size");
		this.envPaths = ImmutableList.copyOf(envPaths);
		this.files = ImmutableList.copyOf(files);
		this.shortcuts = ImmutableList.copyOf(shortcuts);
		this.uriSchemes = ImmutableList.copyOf(uriSchemes);
		this.macosApplications = ImmutableList.copyOf(macosApplications);
		this.carSignatureStatus = Objects.requireNonNull(carSignatureStatus, "carSignatureStatus");
	}

	@Nonnull
	public ComponentKey getComponentKey()
	{
		return componentKey;
	}

	/**
	 * @return the installed size
	 */
	@Nonnull
	public ByteSize getSize()
	{
		return size;
	}

	/**
	 * @return {@code true} if only one version of the component may be installed
	 */
	public abstract boolean isSingleton();

	/**
	 * @return manifest paths of the folders to add to the system PATH
	 */
	@Nonnull
	public List<String> getEnvPaths()
	{
		return envPaths;
	}

	@Nonnull
	public List<FileInfo> getFiles()
	{
		return files;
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

	/**
	 * @return the signature status of the component's archive
	 */
	@Nonnull
	public ArchiveSignatureStatus getCarSignatureStatus()
	{
		return carSignatureStatus;
	}

	@Override
	public String toString()
	{
		return componentKey.toString();
	}
}
