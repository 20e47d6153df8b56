/*
 * Finds the installer component recorded in the current central inventory version and reports its
 * directory and version. A missing inventory version, an inventory read error or the absence of an
 * installer component each yield an empty result. Any other failure is rethrown as an inventory
 * exception.
 */
package com._1c.installer.logic.impl.installer;

import static com._1c.installer.logic.impl.installer.IMessagesList.Messages;

import com._1c.installer.logic.impl.session.gate.inventory.CentralReadonlyInventory;
import com._1c.installer.logic.installer.IInstalledInstallerService;
import com._1c.installer.logic.installer.InstalledInstallerInfo;
import com._1c.packaging.inventory.IInventoryMeta;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.inventory.InventoryException;

import java.nio.file.Path;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Information about installed installer finder.
 */
public class InstalledInstallerService implements IInstalledInstallerService
{

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Inject
	private CentralReadonlyInventory centralReadonlyInventory;

	@Nonnull
	@Override
	public Optional<InstalledInstallerInfo> getInstallerInfo()
	{
		IInventoryMeta meta;

		try
		{
			// A null current version means there is no inventory yet, so there is no installer to
			// report.
			IInventoryVersion version = centralReadonlyInventory.getCurrentVersion();
			if (version == null)
			{
				return Optional.empty();
			}

			meta = version.getMetadataUninterruptibly();
		}
		catch (InventoryException e)
		{
			logger.warn(Messages.cannotReadInventory(), e);
			return Optional.empty();
		}
		catch (Exception e)
		{
			// Only inventory read errors are downgraded to a warning; anything else is wrapped and
			// propagated to the caller.
			throw new InventoryException(Messages.cannotReadInventory(), e);
		}

		return meta.getInstallerComponent()
			.map(ic -> {
				// The directory comes from the products home and the component key, using the
				// shared installed-files layout rules.
				Path installerComponentPath = InstalledFilesLayout.getComponentDir(meta.getProductsHome(), ic.getKey());
				return new InstalledInstallerInfo(installerComponentPath, ic.getVersion());
			});
	}

}
