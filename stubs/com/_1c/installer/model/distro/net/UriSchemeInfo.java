// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.net;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * A URI scheme of a product, component or installer. On Linux it names a shortcut that handles it, on Windows a
 * target with arguments and icon.
 */
@Immutable
public final class UriSchemeInfo
{
	private final String protocol;
	private final String name;
	private final String target;
	private final String args;
	private final String icon;
	private final ShortcutReference shortcutReference;

	public UriSchemeInfo(String protocol, @Nullable String name, String target, @Nullable String args,
		@Nullable String icon, @Nullable ShortcutReference shortcutReference)
	{
		this.protocol = Objects.requireNonNull(protocol, "protocol");
		this.name = name;
		this.target = Objects.requireNonNull(target, "target");
		this.args = args;
		this.icon = icon;
		this.shortcutReference = shortcutReference;
	}

	/**
	 * @return the scheme, e.g. {@code e1c}
	 */
	@Nonnull
	public String getProtocol()
	{
		return protocol;
	}

	/**
	 * @return the display name
	 */
	@Nullable
	public String getName()
	{
		return name;
	}

	/**
	 * @return the handler file relative to the owner's folder; empty when a shortcut handles the scheme
	 */
	@Nonnull
	public String getTarget()
	{
		return target;
	}

	@Nullable
	public String getArgs()
	{
		return args;
	}

	@Nullable
	public String getIcon()
	{
		return icon;
	}

	/**
	 * @return the shortcut that handles the scheme, or {@code null} when the target does
	 */
	@Nullable
	public ShortcutReference getShortcutReference()
	{
		return shortcutReference;
	}

	@Override
	public String toString()
	{
		return protocol;
	}
}
