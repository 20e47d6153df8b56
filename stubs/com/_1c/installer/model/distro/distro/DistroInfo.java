// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.distro;

import com._1c.installer.model.distro.sign.DistroSignatureStatus;
import com._1c.packaging.model.shared.DistroKey;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * A distro: its key, languages, installer and signature status. Its products are kept by the distro service.
 */
@Immutable
public final class DistroInfo
{
	private final DistroKey distroKey;
	private final List<String> languages;
	private final InstallerComponent installer;
	private final DistroSignatureStatus signatureStatus;

	public DistroInfo(DistroKey distroKey, List<String> languages, InstallerComponent installer,
		DistroSignatureStatus signatureStatus)
	{
		this.distroKey = Objects.requireNonNull(distroKey, "distroKey");
		this.languages = ImmutableList.copyOf(languages);
		this.installer = Objects.requireNonNull(installer, "installer");
		this.signatureStatus = Objects.requireNonNull(signatureStatus, "signatureStatus");
	}

	@Nonnull
	public DistroKey getDistroKey()
	{
		return distroKey;
	}

	/**
	 * @return language codes of the distro, e.g. {@code ru}, {@code en}
	 */
	@Nonnull
	public List<String> getLanguages()
	{
		return languages;
	}

	@Nonnull
	public InstallerComponent getInstaller()
	{
		return installer;
	}

	@Nonnull
	public DistroSignatureStatus getSignatureStatus()
	{
		return signatureStatus;
	}

	@Override
	public String toString()
	{
		return distroKey.toString();
	}
}
