// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.distro.service;

import javax.annotation.Nonnull;

/**
 * Paths written in a distro manifest.
 */
public final class ManifestPaths
{
	private ManifestPaths()
	{
	}

	/**
	 * @param manifestPath a {@code /}-separated manifest path, with or without leading {@code /} or {@code \}
	 * @return the path relative to the product or component folder: without leading {@code /} and {@code \}
	 */
	@Nonnull
	public static String toRelativePath(String manifestPath)
	{
		int start = 0;
		while (start < manifestPath.length()
			&& (manifestPath.charAt(start) == '/' || manifestPath.charAt(start) == '\\'))
		{
			start++;
		}
		return manifestPath.substring(start);
	}
}
