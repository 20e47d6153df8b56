/*
 * Holds the services that make up an installation session and sets them up in order in initialize,
 * which InstallationManager calls on its executor after entering the session scope. The services
 * are field-injected; distro, target and user expose three of them through the session interface,
 * while the rest are used only during initialization or release. release frees the central
 * inventory at most once, and SessionScope.leave calls it when this object is held in the scope as
 * a releasable instance.
 */
package com._1c.installer.logic.impl.session;

import static com._1c.installer.logic.impl.session.IMessagesList.Messages;

import com._1c.chassis.gears.lifecycle.IReleasable;
import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.core.InstallerComponentVersionsAnalyzer;
import com._1c.installer.logic.impl.session.distro.DistroService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.InventoryState;
import com._1c.installer.logic.impl.session.host.TargetHostService;
import com._1c.installer.logic.impl.session.host.UserService;
import com._1c.installer.logic.session.DistroDataReadException;
import com._1c.installer.logic.session.IInstallationSession;
import com._1c.installer.logic.session.UserModeIsNotSupportedException;
import com._1c.installer.logic.session.distro.IDistroService;
import com._1c.installer.logic.session.host.ITargetHostService;
import com._1c.installer.logic.session.host.IUserService;
import com._1c.installer.os.security.IOsSecurityService;

import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.inject.Inject;

/**
 * {@link IInstallationSession} implementation.
 *
 */
public class InstallationSession
	implements IInstallationSession, IReleasable
{

	@Inject
	private TargetHostService targetHostService;
	@Inject
	private DistroService distroService;
	@Inject
	private UserService userService;
	@Inject
	private IOsSecurityService securityService;
	@Inject
	private CentralInventory centralInventory;
	@Inject
	private InventoryState inventoryState;
	@Inject
	private IDistroDataService distroDataService;
	@Inject
	private InstallerComponentVersionsAnalyzer analyzer;

	private final Object lock = new Object();

	/**
	 * Makes release idempotent across threads; it is set before the inventory is released, so a
	 * release that throws is not attempted again.
	 */
	@GuardedBy("lock")
	private boolean released;

	@Override
	@Nonnull
	public IDistroService distro()
	{
		return distroService;
	}

	@Override
	@Nonnull
	public ITargetHostService target()
	{
		return targetHostService;
	}

	@Override
	@Nonnull
	public IUserService user()
	{
		return userService;
	}

	@Override
	public void release()
	{
		synchronized (lock)
		{
			if (released)
			{
				return;
			}
			released = true;
		}

		// Locking the inventory instance serializes this release with any other code that
		// synchronizes on the same object.
		synchronized (centralInventory)
		{
			centralInventory.release();
		}
	}

	/**
	 * Initializes installation session.
	 *
	 * @param sourceDir set of installers stored in source directory or null if source directory is not specified
	 * @throws InterruptedException if opening of session was interrupted
	 * @throws UserModeIsNotSupportedException if session is not started by an administrator
	 * @throws DistroDataReadException failed to read a distro directory
	 */
	public void initialize(@Nullable Path sourceDir)
		throws InterruptedException
	{
		// The admin check comes first, so a non-administrator fails before any inventory or host
		// state is initialized.
		if (!securityService.isStartedByAdmin())
		{
			throw new UserModeIsNotSupportedException(Messages.mustBeRunByAdmin());
		}

		centralInventory.initialize();
		inventoryState.initialize();
		targetHostService.initialize();
		
		// A null directory skips distro reading, and the session opens without distro data.
		if (sourceDir != null)
		{
			try
			{
				distroDataService.readDistro(sourceDir);
			}
			catch (InterruptedException ie)
			{
				// Rethrown unchanged so the manager's InterruptedException handler sees it instead
				// of a distro read failure.
				throw ie;
			}
			catch (Exception ex)
			{
				// Any other failure is wrapped, with the directory path in the message.
				throw new DistroDataReadException(Messages.failedToOpenDistro(sourceDir), ex);
			}
		}

		analyzer.initialize();
	}

}
