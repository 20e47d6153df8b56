// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.product;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * A group of components of a product, shown together.
 */
@Immutable
public final class ComponentGroupInfo
{
	private final String id;
	private final Map<String, ComponentGroupLocalization> localizations;

	/**
	 * @param localizations the group's names by language code
	 */
	public ComponentGroupInfo(String id, Map<String, ComponentGroupLocalization> localizations)
	{
		this.id = Objects.requireNonNull(id, "id");
		this.localizations = ImmutableMap.copyOf(localizations);
	}

	@Nonnull
	public String getId()
	{
		return id;
	}

	/**
	 * @return the group's name in the given language, if it has one
	 */
	@Nonnull
	public Optional<ComponentGroupLocalization> getLocalization(String lang)
	{
		return Optional.ofNullable(localizations.get(lang));
	}

	@Override
	public String toString()
	{
		return id;
	}
}
