// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.model.distro.distro;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.installer.model.distro.component.ComponentInfo;
import com._1c.installer.model.distro.file.FileInfo;
import com._1c.installer.model.distro.macos.MacosApplicationInfo;
import com._1c.installer.model.distro.net.UriSchemeInfo;
import com._1c.installer.model.distro.shortcut.ShortcutInfo;
import com._1c.installer.model.distro.sign.ArchiveSignatureStatus;
import com._1c.packaging.model.shared.ComponentKey;

import java.util.List;

import javax.annotation.concurrent.Immutable;

/**
 * The installer shipped with a distro. Its id is {@value #ID}.
 */
@Immutable
public final class InstallerComponent
	extends ComponentInfo
{
	/**
	 * The id of the installer component.
	 */
	public static final String ID = "1c-enterprise-installer";

	public InstallerComponent(ComponentKey componentKey, ByteSize size, List<String> envPaths, List<FileInfo> files,
		List<ShortcutInfo> shortcuts, List<UriSchemeInfo> uriSchemes, List<MacosApplicationInfo> macosApplications,
		ArchiveSignatureStatus carSignatureStatus)
	{
		super(componentKey, size, envPaths, files, shortcuts, uriSchemes, macosApplications, carSignatureStatus);
		if (!ID.equals(componentKey.getId()))
		{
			throw new IllegalArgumentException("The installer component must have the id " + ID + ": " + componentKey);
		}
	}

	@Override
	public boolean isSingleton()
	{
		return false;
	}
}
