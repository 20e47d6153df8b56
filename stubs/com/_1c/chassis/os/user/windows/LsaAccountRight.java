// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.user.windows;

import javax.annotation.Nonnull;

/**
 * Windows account rights granted through the LSA.
 */
public enum LsaAccountRight
{
	SE_SERVICE_LOGON_NAME("SeServiceLogonRight"),
	SE_BATCH_LOGON_NAME("SeBatchLogonRight"),
	SE_DENY_INTERACTIVE_LOGON_NAME("SeDenyInteractiveLogonRight"),
	SE_DENY_NETWORK_LOGON_NAME("SeDenyNetworkLogonRight");

	private final String value;

	LsaAccountRight(String value)
	{
		this.value = value;
	}

	/**
	 * @return the LSA name of the right, e.g. "SeServiceLogonRight"
	 */
	@Nonnull
	public String getValue()
	{
		return value;
	}
}
