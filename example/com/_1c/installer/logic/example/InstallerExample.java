/*
 * Drives one install or uninstall run from the command line. It builds an injector from
 * InstallerLogicModule and ExampleModule, records the initial report state, opens a session on the
 * distro folder, prints the distro and installed products, then submits an install or uninstall
 * request. The asynchronous session callback and listener events are turned into blocking waits on
 * CompletableFutures. The final report state, the awaited session close and the exit code all
 * depend on which terminal listener event arrives.
 */
package com._1c.installer.logic.example;

import com._1c.installer.logic.impl.InstallerLogicModule;
import com._1c.installer.logic.report.IReportRecordingService;
import com._1c.installer.logic.report.ReportStatus;
import com._1c.installer.logic.session.IInstallationManager;
import com._1c.installer.logic.session.IInstallationSession;
import com._1c.installer.logic.session.ISessionCallback;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.InstallationActionRequest;
import com._1c.installer.logic.session.install.ProductInstallationParams;
import com._1c.installer.logic.session.install.ProductUninstallationParams;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.installer.model.installed.InstalledComponentInfo;
import com._1c.installer.model.installed.InstalledProductInfo;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * Opens a session on a distro folder and installs its default products, or uninstalls every installed product.
 * <p>
 * Arguments: {@code <distro folder> install|uninstall [products home]}.
 */
public final class InstallerExample
{
	/**
	 * FAILURES is ENDS minus onInstallationComplete, so only that event leads to exit code 0 and a
	 * CLOSED report.
	 */
	private static final Set<String> FAILURES = Set.of("onPreconditionsFailed", "onInstallationError",
		"onInstallationErrorRolledBack", "onInstallationPartialComplete");
	/**
	 * Any of these event names completes the end future; if more than one arrives, later complete
	 * calls have no effect.
	 */
	private static final Set<String> ENDS = Set.of("onInstallationComplete", "onPreconditionsFailed",
		"onInstallationError", "onInstallationErrorRolledBack", "onInstallationPartialComplete");

	private InstallerExample()
	{
	}

	public static void main(String[] args) throws Exception
	{
		// Exit code 2 marks a usage error, kept apart from 1, which marks a failed operation.
		if (args.length < 2 || !Set.of("install", "uninstall").contains(args[1]))
		{
			System.err.println("Usage: InstallerExample <distro folder> install|uninstall [products home]");
			System.exit(2);
		}
		Injector injector = Guice.createInjector(new InstallerLogicModule(), new ExampleModule());
		IReportRecordingService reports = injector.getInstance(IReportRecordingService.class);
		reports.recordInitialState();
		IInstallationManager manager = injector.getInstance(IInstallationManager.class);

		// The session arrives through a callback; get blocks until either callback fires, and a
		// session failure is rethrown as an ExecutionException out of main.
		CompletableFuture<IInstallationSession> opened = new CompletableFuture<>();
		manager.openSession(Paths.get(args[0]), new ISessionCallback()
		{
			@Override
			public void onSessionStarted(IInstallationSession session)
			{
				opened.complete(session);
			}

			@Override
			public void onSessionFailure(Throwable t)
			{
				opened.completeExceptionally(t);
			}
		});
		IInstallationSession session = opened.get();
		for (DistroProductInfo product : session.distro().getProducts())
		{
			System.out.println("In the distro: " + product.getDisplayName() + " (" + product.getProductKey() + ")");
		}
		for (InstalledProductInfo product : session.target().getInstalledProducts())
		{
			System.out.println("Installed: " + product.getDisplayName() + " (" + product.getKey() + ")");
		}

		InstallationActionRequest.Builder request = InstallationActionRequest.builder();
		if (args[1].equals("install"))
		{
			// For each default product, every one of its components is selected.
			for (DistroProductInfo product : session.distro().getDefaultProducts())
			{
				request.requestInstall(ProductInstallationParams.builder().setKey(product.getProductKey())
					.setSelectedComponents(product.getAllComponents().stream()
						.map(DistroComponentInfo::getComponentKey).collect(Collectors.toSet()))
					.build());
			}
			// A third argument changes the products home only when the target allows it; otherwise
			// it is ignored. A relative path is resolved against the working directory.
			if (args.length > 2 && session.target().canChangeProductsHome())
			{
				request.changeProductsHome(Paths.get(args[2]).toAbsolutePath());
			}
		}
		else
		{
			// Uninstall requests every installed product together with all of its installed
			// components.
			for (InstalledProductInfo product : session.target().getInstalledProducts())
			{
				request.requestUninstall(ProductUninstallationParams.builder().setKey(product.getKey())
					.setSelectedComponents(session.target().getInstalledComponents(product.getKey()).stream()
						.map(InstalledComponentInfo::getKey).collect(Collectors.toSet()))
					.build());
			}
		}

		CompletableFuture<String> end = new CompletableFuture<>();
		// A dynamic proxy handles every listener method with one handler, printing the method name
		// and arguments, so no listener method has to be written out.
		IInstallationListener listener = (IInstallationListener) Proxy.newProxyInstance(
			IInstallationListener.class.getClassLoader(), new Class<?>[] { IInstallationListener.class },
			(proxy, method, arguments) ->
			{
				System.out.println(method.getName() + (arguments == null ? "" : " " + Arrays.toString(arguments)));
				if (ENDS.contains(method.getName()))
				{
					end.complete(method.getName());
				}
				return null;
			});
		manager.startInstallation(request.build(), listener);
		// Blocks until the first terminal event; for example, onInstallationErrorRolledBack gives
		// failed true.
		boolean failed = FAILURES.contains(end.get());

		reports.recordFinalState(failed ? ReportStatus.OPERATION_FAILURE : ReportStatus.CLOSED);
		// Waiting on the close future keeps System.exit from ending the process before the session
		// has closed.
		manager.closeSession().get();
		System.exit(failed ? 1 : 0);
	}
}
