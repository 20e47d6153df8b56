// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.macos;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * A macOS application bundle of a product, component or installer.
 */
@Immutable
public final class MacosApplicationInfo
{
	private final String path;
	private final List<String> protocols;

	public MacosApplicationInfo(String path, List<String> protocols)
	{
		this.path = Objects.requireNonNull(path, "path");
		this.protocols = ImmutableList.copyOf(protocols);
	}

	/**
	 * @return the {@code .app} path relative to the owner's folder
	 */
	@Nonnull
	public String getPath()
	{
		return path;
	}

	/**
	 * @return the URI schemes the bundle handles
	 */
	@Nonnull
	public List<String> getProtocols()
	{
		return protocols;
	}

	@Override
	public String toString()
	{
		return path;
	}
}
