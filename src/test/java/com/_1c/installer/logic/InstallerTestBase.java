package com._1c.installer.logic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.installer.logic.example.ExampleModule;
import com._1c.installer.logic.impl.InstallerLogicModule;
import com._1c.installer.logic.session.IInstallationManager;
import com._1c.installer.logic.session.IInstallationSession;
import com._1c.installer.logic.session.ISessionCallback;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.InstallationActionRequest;
import com._1c.installer.logic.session.host.ITargetHostService;
import com._1c.installer.logic.session.install.ProductInstallationParams;
import com._1c.installer.logic.session.install.ProductUninstallationParams;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.installer.model.installed.InstalledComponentInfo;
import com._1c.packaging.model.shared.ProductKey;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.util.Modules;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Joins the module as its caller does: an injector from {@link InstallerLogicModule} and the example's module,
 * with the settings, inventory and products home folders under a temporary folder of the test.
 */
public abstract class InstallerTestBase {
    /** The sample distro that ships beside the example. */
    protected static final Path SAMPLE_DISTRO = Paths.get("example", "distro").toAbsolutePath();

    /**
     * The listener calls after which a run sends no more events; the first of them received ends
     * Events.await.
     */
    private static final Set<String> ENDS = Set.of("onInstallationComplete", "onPreconditionsFailed",
            "onInstallationError", "onInstallationErrorRolledBack", "onInstallationPartialComplete",
            "onCancellationComplete", "onCancellationError", "onCancellationNotNecessary", "onNoCancellation");

    static {
        // Set in a static block so that it happens before any test in the process starts the
        // installer.
        try {
            // the report folders are fixed when the logging configurator starts, once a process
            System.setProperty("installer.logs.dir", Files.createTempDirectory("installer-logs").toString());
        } catch (IOException e) {
            // A failure here fails class loading, so none of the tests of a subclass run.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * A new folder for each test, so settings, inventory and installed products never carry over
     * between tests.
     */
    @TempDir
    protected Path temp;
    protected Injector injector;
    protected IInstallationManager manager;

    @BeforeEach
    void pointSettingsAtTemp() {
        // Set before the injector is made, so everything it builds uses this test's folders.
        // Reopen keeps them, which lets it act as a second run on the same host.
        System.setProperty("installer.settings.dir", temp.resolve("settings").toString());
        System.setProperty("installer.inventory.dir", temp.resolve("inventory").toString());
        System.setProperty("installer.products.home", temp.resolve("products").toString());
        // A new injector per test keeps the manager's session state from one test out of the next.
        injector = newInjector();
        manager = injector.getInstance(IInstallationManager.class);
    }

    /**
     * Closes only the session of the current manager. A test that opens a session on another
     * manager must close that one itself.
     */
    @AfterEach
    void closeOpenSession() throws Exception {
        if (manager.currentSessionIfOpened().isPresent()) {
            manager.closeSession().get(30, TimeUnit.SECONDS);
        }
        // Tests that pick a host OS set this property, and system properties outlive the test.
        // Left set, it would make the next test run as that OS.
        System.clearProperty("installer.os.type");
    }

    protected static Injector newInjector() {
        return Guice.createInjector(new InstallerLogicModule(), new ExampleModule());
    }

    /** The manager of a new injector whose given bindings override the example's. */
    protected static IInstallationManager managerWith(Module overrides) {
        // Only the example's bindings can be overridden; the logic module's stay as they are.
        return Guice.createInjector(new InstallerLogicModule(), Modules.override(new ExampleModule()).with(overrides))
                .getInstance(IInstallationManager.class);
    }

    /** Opens a session of the given manager and waits for its callback: the session, or the failure thrown. */
    protected static IInstallationSession open(IInstallationManager manager, Path distro) throws Exception {
        CompletableFuture<IInstallationSession> opened = new CompletableFuture<>();
        manager.openSession(distro, callback(opened));
        // A session failure comes out of get wrapped in an ExecutionException, with the thrown
        // failure as its cause.
        return opened.get(30, TimeUnit.SECONDS);
    }

    /** A session callback completing the future with the session or the failure. */
    protected static ISessionCallback callback(CompletableFuture<IInstallationSession> opened) {
        // Only the first of the two calls takes effect; a later one leaves the future as it is.
        return new ISessionCallback() {
            @Override
            public void onSessionStarted(IInstallationSession session) {
                opened.complete(session);
            }

            @Override
            public void onSessionFailure(Throwable t) {
                opened.completeExceptionally(t);
            }
        };
    }

    protected IInstallationSession open(Path distro) throws Exception {
        return open(manager, distro);
    }

    /** Closes the session and opens one of a new injector on the same folders, as a new run of the installer. */
    protected IInstallationSession reopen(Path distro) throws Exception {
        // The old session is closed before the new injector opens one, since two open sessions on
        // the same inventory fail.
        manager.closeSession().get(30, TimeUnit.SECONDS);
        injector = newInjector();
        manager = injector.getInstance(IInstallationManager.class);
        return open(distro);
    }

    /** Uninstalls every installed component of an installed product. */
    protected Events uninstall(String productId) throws Exception {
        ITargetHostService target = manager.currentSession().target();
        // Takes the first product found with that id and fails if none is installed.
        ProductKey key = target.findInstalledProducts(productId, null, null).get(0).getKey();
        return run(InstallationActionRequest.builder().requestUninstall(ProductUninstallationParams.builder()
                .setKey(key).setSelectedComponents(target.getInstalledComponents(key).stream()
                        .map(InstalledComponentInfo::getKey).collect(Collectors.toSet())).build()).build());
    }

    /** Runs the request and waits for its last event. */
    protected Events run(InstallationActionRequest request) throws Exception {
        Events events = new Events();
        // The listener exists before the run starts, so no early event is missed.
        manager.startInstallation(request, events.listener());
        // Returns once any end event arrives, whether success or error; callers check which one it
        // was.
        events.await();
        return events;
    }

    /** Installs the given products of the open session's distro, with all their components, into the default home. */
    protected Events install(String... productIds) throws Exception {
        InstallationActionRequest.Builder request = InstallationActionRequest.builder();
        for (String id : productIds) {
            // All products go in one request, so they are installed in one run.
            request.requestInstall(installParams(id).build());
        }
        return run(request.build());
    }

    /** Parameters installing a product of the open session's distro with all its components. */
    protected ProductInstallationParams.Builder installParams(String productId) {
        DistroProductInfo product = distroProduct(productId);
        return ProductInstallationParams.builder().setKey(product.getProductKey())
                .setSelectedComponents(product.getAllComponents().stream()
                        .map(DistroComponentInfo::getComponentKey).collect(Collectors.toSet()));
    }

    protected DistroProductInfo distroProduct(String productId) {
        // Needs an open session, and throws if the distro has no product with that id.
        return manager.currentSession().distro().getProducts().stream()
                .filter(p -> p.getProductKey().getId().equals(productId)).findFirst().orElseThrow();
    }

    /** A copy of the sample distro that a test may change. */
    protected Path copyOfSampleDistro() throws IOException {
        Path copy = temp.resolve("distro");
        try (Stream<Path> files = Files.walk(SAMPLE_DISTRO)) {
            // Files.walk gives each folder before its contents, so folders are made before their
            // files. The first path is the root, and it resolves to the copy itself.
            for (Path source : (Iterable<Path>) files::iterator) {
                // Copying a folder makes an empty one, and copying fails on an existing target, so
                // a test can call this only once.
                Files.copy(source, copy.resolve(SAMPLE_DISTRO.relativize(source).toString()));
            }
        }
        return copy;
    }

    /** Replaces a text of a distro's manifest, which must be there. */
    protected static void edit(Path distro, String text, String replacement) throws IOException {
        Path manifest = distro.resolve("distro.yml");
        String yaml = Files.readString(manifest);
        // The assertion message is the text looked for. Without this check a missed text would
        // leave the manifest unchanged and the test would pass for the wrong reason.
        assertTrue(yaml.contains(text), text);
        // Every occurrence is replaced, not just the first.
        Files.writeString(manifest, yaml.replace(text, replacement));
    }

    /** Every file under a folder, relative to it; none if it is missing. */
    protected static List<String> filesUnder(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Sorted, so results can be compared to a list in a fixed order.
            return files.filter(Files::isRegularFile).map(f -> dir.relativize(f).toString()).sorted()
                    .collect(Collectors.toList());
        }
    }

    /** The listener events of one run, each its method name and arguments. */
    protected static final class Events {
        private final List<Object[]> events = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private final CompletableFuture<String> end = new CompletableFuture<>();

        public IInstallationListener listener() {
            return (IInstallationListener) Proxy.newProxyInstance(IInstallationListener.class.getClassLoader(),
                    new Class<?>[] {IInstallationListener.class}, (proxy, method, args) -> {
                        // The installer may call the listener from its own threads. The lock keeps
                        // a name and its arguments at the same index in both lists.
                        synchronized (this) {
                            names.add(method.getName());
                            // Methods without parameters get null, which becomes an empty array so
                            // that args and toString still work.
                            events.add(args == null ? new Object[0] : args);
                        }
                        if (ENDS.contains(method.getName())) {
                            end.complete(method.getName());
                        }
                        // Every listener method is answered with null.
                        return null;
                    });
        }

        /** Waits for the last event and returns its name. */
        public String await() throws Exception {
            return end.get(60, TimeUnit.SECONDS);
        }

        public synchronized List<String> names() {
            return new ArrayList<>(names);
        }

        /** The arguments of the first event of that name. */
        public synchronized Object[] args(String name) {
            // Only the first event of the name is used; any later repeats are ignored.
            int index = names.indexOf(name);
            if (index < 0) {
                throw new AssertionError("No event " + name + " in " + names);
            }
            return events.get(index);
        }

        @Override
        public synchronized String toString() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < names.size(); i++) {
                sb.append(names.get(i)).append(Arrays.toString(events.get(i))).append('\n');
            }
            return sb.toString();
        }
    }
}
