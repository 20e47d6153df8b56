// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.os.security;

import com.sun.security.auth.module.UnixSystem;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IOsSecurityService} of the real host: on Linux and macOS the process is an administrator if its user id
 * is 0, on Windows if it may list the server sessions ({@code net session}), which needs elevation.
 */
public class OsSecurityService
	implements IOsSecurityService
{
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public boolean isStartedByAdmin()
	{
		if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows"))
		{
			return canListSessions();
		}
		return new UnixSystem().getUid() == 0;
	}

	private boolean canListSessions()
	{
		try
		{
			Process process = new ProcessBuilder("net", "session")
				.redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.start();
			if (!process.waitFor(30, TimeUnit.SECONDS))
			{
				process.destroyForcibly();
				return false;
			}
			return process.exitValue() == 0;
		}
		catch (IOException e)
		{
			logger.warn("Can't check for administrator rights", e);
			return false;
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
