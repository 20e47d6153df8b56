// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.path;

import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Adds folders to the PATH environment variable and removes them.
 */
public interface IPathManagement
{
	/**
	 * Whose PATH to change.
	 */
	enum PathType
	{
		/**
		 * Every user's.
		 */
		SYSTEM
	}

	/**
	 * Adds a folder to PATH.
	 *
	 * @param log receives a line for each change
	 * @return {@code true} if PATH changed, {@code false} if the folder was already there
	 * @throws PathManagementException if PATH cannot be changed
	 */
	boolean add(Path dir, PathType type, Consumer<String> log);

	/**
	 * Removes a folder from PATH.
	 *
	 * @param log receives a line for each change
	 * @return {@code true} if PATH changed, {@code false} if the folder was not there
	 * @throws PathManagementException if PATH cannot be changed
	 */
	boolean remove(Path dir, PathType type, Consumer<String> log);
}
