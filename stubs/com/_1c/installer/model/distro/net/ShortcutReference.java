// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.net;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Reference of a URI scheme to a shortcut of the same owner.
 */
@Immutable
public final class ShortcutReference
{
	private final String id;

	public ShortcutReference(String id)
	{
		this.id = Objects.requireNonNull(id, "id");
	}

	/**
	 * @return the id of the shortcut
	 */
	@Nonnull
	public String getId()
	{
		return id;
	}

	@Override
	public String toString()
	{
		return id;
	}
}
