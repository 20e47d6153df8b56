/*
 * Unchecked exception a step throws for an installation error; it requires a non-empty message.
 */
package com._1c.installer.logic.impl.session.install.plan;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class InstallationErrorException
	extends RuntimeException
{
	public InstallationErrorException(String message)
	{
		super(message);
		
		// The check runs after super, so null or empty messages fail with
		// IllegalArgumentException.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(message), "message must not be null or empty");
	}
	
	public InstallationErrorException(String message, Throwable cause)
	{
		super(message, cause);
		
		Preconditions.checkArgument(!Strings.isNullOrEmpty(message), "message must not be null or empty");
	}
}
