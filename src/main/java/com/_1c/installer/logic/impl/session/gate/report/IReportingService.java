package com._1c.installer.logic.impl.session.gate.report;

import java.io.InputStream;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Service to report installation info.
 */
@ThreadSafe
public interface IReportingService {

	/**
	 * Attach a file to report.
	 *
	 * @param attachmentName name for attachment
	 * @param content attachment content
	 * @return true if needed data has been appended, false if next time should be invoked again
	 */
	boolean attach(String attachmentName, InputStream content);

	/**
	 * Include all threads stacks in report.
	 *
	 * @return true if needed data has been appended, false if next time should be invoked again
	 */
	boolean recordThreadStacks();

	/**
	 * Include heap memory dump in report.
	 *
	 * @return true if needed data has been appended, false if next time should be invoked again
	 */
	boolean recordMemoryDump();

}
