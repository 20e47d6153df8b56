/*
 * Supplies the bindings that InstallerLogicModule expects its host to provide: an English
 * installer locale, two named executors, and concrete classes for the environment, distro data,
 * signature, security, user, path, hardware and desktop services. It is meant to be combined with
 * InstallerLogicModule in one injector, so each named key must use the constants
 * InstallerLogicModule declares. Only the distro data service is bound as a singleton.
 */
package com._1c.installer.logic.example;

import com._1c.chassis.gears.env.Environment;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.os.desktop.IMacosApplicationService;
import com._1c.chassis.os.desktop.IOsDesktopService;
import com._1c.chassis.os.desktop.MacosApplicationService;
import com._1c.chassis.os.desktop.OsDesktopService;
import com._1c.chassis.os.hw.HardwareProfile;
import com._1c.chassis.os.hw.IHardwareProfile;
import com._1c.chassis.os.path.IPathManagement;
import com._1c.chassis.os.path.PathManagement;
import com._1c.chassis.os.user.linux.ILinuxUserService;
import com._1c.chassis.os.user.linux.LinuxUserService;
import com._1c.chassis.os.user.windows.IWindowsUserService;
import com._1c.chassis.os.user.windows.WindowsUserService;
import com._1c.installer.distro.service.DistroDataService;
import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.info.IInstallerInfoService;
import com._1c.installer.info.InstallerInfoService;
import com._1c.installer.logic.impl.InstallerLogicModule;
import com._1c.installer.os.security.IOsSecurityService;
import com._1c.installer.os.security.OsSecurityService;
import com._1c.installer.ring.support.IRingCommandRegistry;
import com._1c.installer.ring.support.RingCommandRegistry;
import com._1c.installer.sign.IJarSignaturesValidator;
import com._1c.installer.sign.JarSignaturesValidator;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.name.Names;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The caller's part of {@link InstallerLogicModule}: binds what it requires to the stubs/ implementations.
 */
public class ExampleModule
	extends AbstractModule
{
	@Override
	protected void configure()
	{
		// Daemon threads do not keep the JVM alive, so the executors below, which are never shut
		// down here, cannot block the process from exiting.
		ThreadFactory daemons = r ->
		{
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		};
		bind(Locale.class).annotatedWith(Names.named(InstallerLogicModule.INSTALLER_LOCALE)).toInstance(Locale.ENGLISH);
		// A cached pool creates threads on demand and reuses idle ones, so concurrent logic tasks
		// are not queued behind each other.
		bind(ExecutorService.class).annotatedWith(Names.named(InstallerLogicModule.INSTALLER_LOGIC))
			.toInstance(Executors.newCachedThreadPool(daemons));
		// A single thread runs notifier tasks one at a time in submission order, so notifications
		// reach listeners in the order they were sent.
		bind(Executor.class).annotatedWith(Names.named(InstallerLogicModule.INSTALLER_LOGIC_NOTIFIER))
			.toInstance(Executors.newSingleThreadExecutor(daemons));

		// These bindings have no scope, so Guice builds a new instance for each injection point.
		bind(IEnvironment.class).to(Environment.class);
		bind(IInstallerInfoService.class).to(InstallerInfoService.class);
		// As a singleton, every consumer in this injector shares one distro data service instance
		// and whatever state it holds.
		bind(IDistroDataService.class).to(DistroDataService.class).in(Scopes.SINGLETON);
		bind(IJarSignaturesValidator.class).to(JarSignaturesValidator.class);
		bind(IOsSecurityService.class).to(OsSecurityService.class);
		bind(ILinuxUserService.class).to(LinuxUserService.class);
		bind(IWindowsUserService.class).to(WindowsUserService.class);
		bind(IRingCommandRegistry.class).to(RingCommandRegistry.class);
		bind(IPathManagement.class).to(PathManagement.class);
		bind(IHardwareProfile.class).to(HardwareProfile.class);
		bind(IOsDesktopService.class).to(OsDesktopService.class);
		bind(IMacosApplicationService.class).to(MacosApplicationService.class);
	}
}
