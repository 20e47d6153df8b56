// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.os.security;

/**
 * Security facts of the running process.
 */
public interface IOsSecurityService
{
	/**
	 * @return {@code true} if the process runs as root or as an elevated administrator
	 */
	boolean isStartedByAdmin();
}
