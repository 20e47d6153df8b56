// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.link;

import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * A link that starts an application of a product or component.
 */
@Immutable
public final class DistroApplicationLinkInfo
	extends DistroLinkInfo
{
	private final Path path;
	private final Path workingDirectory;
	private final List<String> args;

	public DistroApplicationLinkInfo(String id, String displayName, @Nullable ProductKey productKey,
		@Nullable ComponentKey componentKey, Path path, @Nullable Path workingDirectory, List<String> args)
	{
		super(id, displayName, productKey, componentKey);
		this.path = Objects.requireNonNull(path, "path");
		this.workingDirectory = workingDirectory;
		this.args = ImmutableList.copyOf(args);
	}

	/**
	 * @return the executable's path relative to its owner's folder
	 */
	@Nonnull
	public Path getPath()
	{
		return path;
	}

	/**
	 * @return the working folder relative to its owner's folder, or {@code null} for the component's folder
	 */
	@Nullable
	public Path getWorkingDirectory()
	{
		return workingDirectory;
	}

	/**
	 * @return the arguments; they may hold {@code #{...}} templates
	 */
	@Nonnull
	public List<String> getArgs()
	{
		return args;
	}
}
