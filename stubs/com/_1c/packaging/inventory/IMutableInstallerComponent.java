// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import java.nio.file.Path;
import java.util.List;

/**
 * The installer component of the editing version.
 */
public interface IMutableInstallerComponent
{
	/**
	 * Sets the PATH entries, relative to the component folder.
	 */
	void setPaths(List<Path> paths);

	/**
	 * Adds an installed file; a leading '/' or '\' of the path is stripped.
	 */
	void addFileMeta(String path, String sha1, FileType type, boolean modifiable);

	/**
	 * Adds a shortcut: the known folder name and the unresolved path template.
	 */
	void addShortcutFileMeta(String knownFolderName, String relativePath);
}
