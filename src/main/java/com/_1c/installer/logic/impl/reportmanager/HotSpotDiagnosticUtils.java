package com._1c.installer.logic.impl.reportmanager;

import static com._1c.installer.logic.impl.reportmanager.IMessagesList.Messages;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;

import javax.management.MBeanServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for HotSpot diagnostics.
 */
final class HotSpotDiagnosticUtils
{

	private static final Logger LOGGER = LoggerFactory.getLogger(HotSpotDiagnosticUtils.class);

	private HotSpotDiagnosticUtils()
	{

	}

	/**
	 * Creates the memory dump.
	 *
	 * @param memDumpPath path to the memory dump file
	 * @return <code>true</code> if the memory dump created successfully, <code>false</code> otherwise
	 */
	static boolean dumpHeap(Path memDumpPath)
	{
		try
		{
			HotSpotDiagnosticMXBean diagnosticBean = getDiagnosticBean();
			// The true flag dumps only live objects; the JDK refuses to overwrite an existing file
			// and throws IOException.
			diagnosticBean.dumpHeap(memDumpPath.toString(), true);
			return true;
		}
		catch (Throwable e)
		{
			LOGGER.warn(Messages.failedToDumpHeap(), e);
		}
		return false;
	}

	private static HotSpotDiagnosticMXBean getDiagnosticBean() throws IOException
	{
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// Proxy to the platform bean registered under the HotSpot diagnostic object name.
		return ManagementFactory.newPlatformMXBeanProxy(
				server, "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class);
	}
}
