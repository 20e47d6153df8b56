// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.link;

import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * A link to a document of a product or component.
 */
@Immutable
public final class DistroDocumentLinkInfo
	extends DistroLinkInfo
{
	private final Path path;

	public DistroDocumentLinkInfo(String id, String displayName, @Nullable ProductKey productKey,
		@Nullable ComponentKey componentKey, Path path)
	{
		super(id, displayName, productKey, componentKey);
		this.path = Objects.requireNonNull(path, "path");
	}

	/**
	 * @return the document's path relative to its owner's folder
	 */
	@Nonnull
	public Path getPath()
	{
		return path;
	}
}
