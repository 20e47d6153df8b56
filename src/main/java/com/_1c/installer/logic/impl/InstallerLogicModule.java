/*
 * Wires the installer logic into a Guice private module. It demands bindings that the enclosing
 * injector must supply, binds implementations, and exposes only a few interfaces to the rest of
 * the application. Because it is a PrivateModule, a binding not passed to expose stays invisible
 * outside, so other modules cannot inject the concrete classes or the session-scoped services
 * directly. Application-wide services are singletons, while per-session services live in a custom
 * scope. That scope's single instance is both registered as the scope and bound as a value, so
 * classes inside the module can inject it.
 */
package com._1c.installer.logic.impl;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.os.desktop.IMacosApplicationService;
import com._1c.chassis.os.desktop.IOsDesktopService;
import com._1c.chassis.os.hw.IHardwareProfile;
import com._1c.chassis.os.path.IPathManagement;
import com._1c.chassis.os.user.linux.ILinuxUserService;
import com._1c.chassis.os.user.windows.IWindowsUserService;
import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.info.IInstallerInfoService;
import com._1c.installer.logging.LoggingConfigurator;
import com._1c.installer.logic.distro.IDistroPathValidator;
import com._1c.installer.logic.failure.IFailureTypeResolver;
import com._1c.installer.logic.impl.distro.DistroPathValidator;
import com._1c.installer.logic.impl.failure.FailureTypeResolver;
import com._1c.installer.logic.impl.installer.InstalledInstallerService;
import com._1c.installer.logic.impl.reportmanager.ReportManager;
import com._1c.installer.logic.impl.reportmanager.ReportModelYamlPersister;
import com._1c.installer.logic.impl.session.InstallationManager;
import com._1c.installer.logic.impl.session.InstallationSession;
import com._1c.installer.logic.impl.session.SessionScope;
import com._1c.installer.logic.impl.session.SessionScoped;
import com._1c.installer.logic.impl.session.core.InstallerComponentVersionsAnalyzer;
import com._1c.installer.logic.impl.session.core.ParametersResolver;
import com._1c.installer.logic.impl.session.distro.DistroService;
import com._1c.installer.logic.impl.session.distro.DistroSignatureStatusValidator;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.installer.logic.impl.session.gate.inventory.CentralReadonlyInventory;
import com._1c.installer.logic.impl.session.gate.inventory.CentralReadonlyInventoryProvider;
import com._1c.installer.logic.impl.session.gate.inventory.IInventoryOperations;
import com._1c.installer.logic.impl.session.gate.inventory.InventoryOperations;
import com._1c.installer.logic.impl.session.gate.inventory.InventoryState;
import com._1c.installer.logic.impl.session.gate.report.IReportingService;
import com._1c.installer.logic.impl.session.host.TargetHostService;
import com._1c.installer.logic.impl.session.host.UserService;
import com._1c.installer.logic.impl.session.install.plan.steps.StepsFactory;
import com._1c.installer.logic.impl.session.install.plan.steps.arc.JarExtractor;
import com._1c.installer.logic.installer.IInstalledInstallerService;
import com._1c.installer.logic.report.IReportProcessingService;
import com._1c.installer.logic.report.IReportRecordingService;
import com._1c.installer.logic.session.IInstallationManager;
import com._1c.installer.logic.session.IParametersResolver;
import com._1c.installer.os.security.IOsSecurityService;
import com._1c.installer.ring.support.IRingCommandRegistry;
import com._1c.installer.sign.IJarSignaturesValidator;
import com._1c.packaging.inventory.IInventoryDefaults;
import com._1c.packaging.inventory.InventoryDefaults;
import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.Scopes;
import com.google.inject.name.Names;
import com.google.inject.util.Providers;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Installator main logic Guice module.
 *
 * Module aggregates all the installator services into its scope.
 * Any service depicting some installator capability must be declared here.
 * <p/>
 *
 */

public final class InstallerLogicModule extends PrivateModule {

    /**
     * Binding name under which the enclosing injector must supply the installer's Locale; public
     * so the supplying module can build the same key.
     */
    public static final String INSTALLER_LOCALE = "InstallerLocale";
    /**
     * Binding name for the ExecutorService this module requires from outside.
     */
    public static final String INSTALLER_LOGIC = "InstallerLogic";
    /**
     * Binding name for the plain Executor required from outside; it is a different key from the
     * ExecutorService one, so both must be bound separately.
     */
    public static final String INSTALLER_LOGIC_NOTIFIER = "InstallerLogicNotifier";

    // session scope
    private SessionScope sessionScope = new SessionScope();

    /**
     * Guice fails injector creation with a configuration error if any key passed to requireBinding
     * has no binding, so a missing dependency shows up at startup rather than at first use.
     */
    @Override
    protected void configure() {

        // library dependencies
        // -----------------------------------------------------------------------------------------------------
        requireBinding(IEnvironment.class);
        // A named key matches only a binding with the same name, so an unnamed Locale bound
        // elsewhere does not satisfy this requirement.
        requireBinding(Key.get(Locale.class, Names.named(INSTALLER_LOCALE)));
        requireBinding(Key.get(ExecutorService.class, Names.named(INSTALLER_LOGIC)));
        requireBinding(Key.get(Executor.class, Names.named(INSTALLER_LOGIC_NOTIFIER)));

        // submodule dependencies
        // -----------------------------------------------------------------------------------------------------
        requireBinding(IInstallerInfoService.class);
        // Bindings from sibling modules; each must be present in the parent injector for this
        // module to load.
        requireBinding(IDistroDataService.class);
        requireBinding(IJarSignaturesValidator.class);
        requireBinding(IOsSecurityService.class);
        requireBinding(ILinuxUserService.class);
        // Both the Linux and Windows user services are required whatever the host OS, so the
        // parent injector must bind both.
        requireBinding(IWindowsUserService.class);
        requireBinding(IRingCommandRegistry.class);
        requireBinding(IPathManagement.class);
        requireBinding(IHardwareProfile.class);
        requireBinding(IOsDesktopService.class);
        // The macOS application service is likewise required on every platform.
        requireBinding(IMacosApplicationService.class);

        // dependencies
        // -----------------------------------------------------------------------------------------------------
        bind(IInventoryDefaults.class).to(InventoryDefaults.class).in(Scopes.SINGLETON);

        // Singleton, so every holder of IInstallationManager shares one instance across sessions.
        bind(IInstallationManager.class).to(InstallationManager.class).in(Scopes.SINGLETON);

        // Providers.of returns the instance fetched here at configuration time on every call, so
        // Guice never constructs LoggingConfigurator itself.
        bind(LoggingConfigurator.class).toProvider(Providers.of(LoggingConfigurator.getInstance()));

        // NO_SCOPE gives each injection point a freshly built persister.
        bind(ReportModelYamlPersister.class).in(Scopes.NO_SCOPE);
        // The singleton scope sits on the concrete class and the three interface bindings below
        // link to it, so all three interfaces resolve to the same ReportManager instance.
        bind(ReportManager.class).in(Scopes.SINGLETON);
        bind(IReportRecordingService.class).to(ReportManager.class);
        bind(IReportingService.class).to(ReportManager.class);
        // Of these three interfaces, only recording and processing are exposed; IReportingService
        // stays internal to the module.
        bind(IReportProcessingService.class).to(ReportManager.class);

        // Singleton, so exception classes registered through the interface are seen by every later
        // caller of the resolver.
        bind(FailureTypeResolver.class).in(Scopes.SINGLETON);
        bind(IFailureTypeResolver.class).to(FailureTypeResolver.class);

        // The target's scope comes from its own binding further down, so this interface resolves
        // to the instance held by the session scope.
        bind(IParametersResolver.class).to(ParametersResolver.class);

        // Unscoped, so Guice asks CentralReadonlyInventoryProvider again for every injection.
        bind(CentralReadonlyInventory.class).toProvider(CentralReadonlyInventoryProvider.class);
        // Unscoped, so a new InstalledInstallerService is built for each injection.
        bind(IInstalledInstallerService.class).to(InstalledInstallerService.class);

        bind(IDistroPathValidator.class).to(DistroPathValidator.class);

        // Also unscoped; each injection gets its own InventoryOperations.
        bind(IInventoryOperations.class).to(InventoryOperations.class);

        // session scoped
        // ----------------------------------------------------------------------------------------------------
        bindScope(SessionScoped.class, sessionScope);
        // Binding the same instance that was registered as the scope lets classes inside the
        // module inject SessionScope itself.
        bind(SessionScope.class).toInstance(sessionScope);
        // Each class bound in SessionScoped gets one instance per session, as managed by
        // sessionScope, rather than one per application.
        bind(InstallationSession.class).in(SessionScoped.class);
        bind(TargetHostService.class).in(SessionScoped.class);
        bind(DistroService.class).in(SessionScoped.class);
        bind(UserService.class).in(SessionScoped.class);
        bind(CentralInventory.class).in(SessionScoped.class);
        bind(StepsFactory.class).in(SessionScoped.class);
        bind(InventoryState.class).in(SessionScoped.class);
        bind(InstallerComponentVersionsAnalyzer.class).in(SessionScoped.class);
        bind(JarExtractor.class).in(SessionScoped.class);
        bind(DistroSignatureStatusValidator.class).in(SessionScoped.class);
        // The scope for ParametersResolver is set here; the IParametersResolver binding above only
        // links to it.
        bind(ParametersResolver.class).in(SessionScoped.class);

        // exposure
        // ----------------------------------------------------------------------------------------------------
        expose(IInstalledInstallerService.class);
        // Only the exposed keys are visible outside; concrete classes and all session-scoped types
        // stay private.
        expose(IReportRecordingService.class);
        expose(IReportProcessingService.class);
        expose(IFailureTypeResolver.class);
        expose(IInstallationManager.class);
        expose(IParametersResolver.class);
        expose(IDistroPathValidator.class);
    }
}
