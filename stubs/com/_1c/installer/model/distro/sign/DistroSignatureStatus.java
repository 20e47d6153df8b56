// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.sign;

import javax.annotation.concurrent.Immutable;

/**
 * Outcome of the signature check of the whole distro.
 */
@Immutable
public final class DistroSignatureStatus
{
	private final boolean darSignatureWarning;

	/**
	 * @param darSignatureWarning whether any archive of the distro is unsigned or fails its signature
	 */
	public DistroSignatureStatus(boolean darSignatureWarning)
	{
		this.darSignatureWarning = darSignatureWarning;
	}

	/**
	 * @return {@code true} if any archive of the distro is unsigned or fails its signature
	 */
	public boolean hasDarSignatureWarning()
	{
		return darSignatureWarning;
	}

	@Override
	public String toString()
	{
		return darSignatureWarning ? "signature warning" : "signature OK";
	}
}
