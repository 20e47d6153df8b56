/*
 * Runs whole installation actions through the installation manager against the sample distro and
 * edited copies of it, then checks what they leave on the host. The checks cover files and
 * executable bits in the product and component folders, the desktop shortcut, the MIME handler,
 * the PATH entry, the ring registry, users and groups, and what a later session reports. The tests
 * cover installation, modification, uninstallation that keeps a file the user changed, replacement
 * of the installed installer by a newer one only, and precondition failures that write nothing.
 * They also cover signature and hardware warnings skipped on confirmation, deletion of confirmed
 * folders, suspend and resume, and cancellation with rollback. Events records the listener calls,
 * and private helpers compute the expected folders and edit the distro copies.
 */
package com._1c.installer.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.chassis.os.path.IPathManagement;
import com._1c.chassis.os.path.PathManagement;
import com._1c.installer.logic.installer.IInstalledInstallerService;
import com._1c.installer.logic.installer.InstalledInstallerInfo;
import com._1c.installer.logic.session.IInstallationSession;
import com._1c.installer.logic.session.install.IHardwareValidationFailure;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.IPreconditionFailure;
import com._1c.installer.logic.session.install.IProductsHomeNotEmptyFailure;
import com._1c.installer.logic.session.install.ISignatureValidationFailure;
import com._1c.installer.logic.session.install.IUserActionsValidationFailure;
import com._1c.installer.logic.session.install.IUserParameters.UserAction;
import com._1c.installer.logic.session.install.InstallationActionRequest;
import com._1c.installer.logic.session.install.LinuxUserParameters;
import com._1c.installer.logic.session.install.ProductInstallationParams;
import com._1c.installer.logic.session.install.ProductModificationParams;
import com._1c.installer.model.installed.InstalledComponentInfo;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class InstallationTest extends InstallerTestBase {

    @Test
    void installsProductWithItsFilesIntegrationsUserAndInventory() throws Exception {
        open(SAMPLE_DISTRO);
        // A Linux user to create, with one extra group, goes into the request; the effects show up
        // in users/passwd and users/group.
        LinuxUserParameters user = LinuxUserParameters.builder().setName("exampleapp").setPassword("Secret-123")
                .setAdditionalGroups(Set.of("exampleusers")).setAction(UserAction.CREATE).build();
        Events events = run(InstallationActionRequest.builder()
                .requestInstall(installParams("example-app").setUserInfo(user).build()).build());

        List<String> names = events.names();
        // The final event must be onInstallationComplete; on failure the recorded events become
        // the message.
        assertEquals("onInstallationComplete", names.get(names.size() - 1), events.toString());
        // The overall start comes before the product start, which comes before the product's
        // completion.
        assertTrue(names.indexOf("onInstallationStarted") < names.indexOf("onProductInstallationStarted"));
        assertTrue(names.indexOf("onProductInstallationStarted") < names.indexOf("onProductInstallationComplete"));
        assertEquals(List.of("logo.svg", "readme.txt"), filesUnder(productDir()));
        assertEquals(List.of("lib/common.txt"), filesUnder(componentDir("common")));
        assertEquals(List.of("lib/ring/example-tools.txt", "lib/runtime.txt"), filesUnder(componentDir("runtime")));
        Path client = componentDir("client");
        assertEquals(List.of("bin/example-client", "share/client.conf"), filesUnder(client));
        // Only the client program is made executable; its config file is not.
        assertTrue(Files.isExecutable(client.resolve("bin/example-client")));
        assertFalse(Files.isExecutable(client.resolve("share/client.conf")));
        String shortcut = Files.readString(shortcut());
        // The shortcut runs the client by its quoted absolute path and registers a URL scheme
        // handler for example-app.
        assertTrue(shortcut.contains("Exec=\"" + client.resolve("bin/example-client") + "\""), shortcut);
        assertTrue(shortcut.contains("MimeType=x-scheme-handler/example-app;"), shortcut);
        // mimeapps.list maps that scheme to the shortcut's file name.
        assertTrue(settings("applications/mimeapps.list")
                .contains("x-scheme-handler/example-app=Example application-Example client 1.0.0.desktop"));
        // The client's bin folder is appended to PATH.
        assertTrue(settings("path/system-path").contains("PATH=\"$PATH:" + client.resolve("bin") + "\""));
        // The registry line is tab-separated: name, architecture, version, then the file's path in
        // the runtime component.
        assertTrue(settings("ring/registry.txt").contains("example-tools\tx86_64\t1.0.0\t"
                + componentDir("runtime").resolve("lib/ring/example-tools.txt")));
        assertTrue(settings("users/passwd").startsWith("exampleapp:x:"), settings("users/passwd"));
        String groups = settings("users/group");
        // The group line for exampleusers must end with the new user as its member.
        assertTrue(groups.lines().anyMatch(g -> g.startsWith("exampleusers:") && g.endsWith(":exampleapp")), groups);

        // A fresh session still sees the product with all three components.
        IInstallationSession next = reopen(SAMPLE_DISTRO);
        assertTrue(next.target().isProductInstalled(appKey()));
        assertEquals(Set.of("common", "runtime", "client"), installedComponentIds(next));
    }

    @Test
    void modificationAddsOneComponentAndRemovesAnother() throws Exception {
        Path distro = copyOfSampleDistro();
        // in this copy client needs common only, so that runtime may go as client comes
        edit(distro, "dependsOn: [common, runtime]", "dependsOn: [common]");
        // The first install selects only common and runtime, so the client folder must not exist
        // afterwards.
        open(distro);
        Events first = run(InstallationActionRequest.builder().requestInstall(installParams("example-app")
                .setSelectedComponents(Set.of(component("common"), component("runtime"))).build()).build());
        assertEquals("onInstallationComplete", first.await(), first.toString());
        assertFalse(Files.exists(componentDir("client")));

        reopen(distro);
        // One modification request both adds client and removes runtime.
        Events events = run(InstallationActionRequest.builder().requestModify(ProductModificationParams.builder()
                .setKey(appKey()).setComponentsToInstall(Set.of(component("client")))
                .setComponentsToUninstall(Set.of(component("runtime"))).build()).build());

        assertEquals("onInstallationComplete", events.await(), events.toString());
        assertTrue(events.names().contains("onProductModificationComplete"));
        assertEquals(List.of("bin/example-client", "share/client.conf"), filesUnder(componentDir("client")));
        assertTrue(Files.exists(shortcut()));
        // The runtime folder is emptied and its registry entry goes with it, while common is left
        // as it was.
        assertEquals(List.of(), filesUnder(componentDir("runtime")));
        assertFalse(settings("ring/registry.txt").contains("example-tools"));
        assertEquals(List.of("lib/common.txt"), filesUnder(componentDir("common")));
        // A new session lists exactly the components that remain.
        assertEquals(Set.of("common", "client"), installedComponentIds(reopen(distro)));
    }

    @Test
    void uninstallationRemovesWhatInstallationMadeButKeepsModifiedFiles() throws Exception {
        open(SAMPLE_DISTRO);
        assertEquals("onInstallationComplete", install("example-app").await());
        Path conf = componentDir("client").resolve("share/client.conf");
        // The user changes the client's config file after the installation.
        Files.writeString(conf, "changed by the user\n");

        reopen(SAMPLE_DISTRO);
        Events events = uninstall("example-app");

        assertEquals("onInstallationComplete", events.await(), events.toString());
        assertTrue(events.names().contains("onProductUninstallationComplete"));
        assertEquals(List.of(), filesUnder(productDir()));
        assertEquals(List.of(), filesUnder(componentDir("common")));
        assertEquals(List.of(), filesUnder(componentDir("runtime")));
        // Of everything the installation made, only the changed file survives, and it keeps the
        // user's text.
        assertEquals(List.of("share/client.conf"), filesUnder(componentDir("client")));
        assertEquals("changed by the user\n", Files.readString(conf));
        // The integrations go as well: shortcut, MIME mapping, PATH entry and registry line.
        assertFalse(Files.exists(shortcut()));
        assertFalse(settings("applications/mimeapps.list").contains("example-app"));
        assertFalse(settings("path/system-path").contains("client"));
        assertFalse(settings("ring/registry.txt").contains("example-tools"));
        assertFalse(reopen(SAMPLE_DISTRO).target().isProductInstalled(appKey()));
    }

    @Test
    void installerIsInstalledFirstAndReinstalledFromNewerDistroOnly() throws Exception {
        // The service is fetched once and queried after each step to watch the installed installer
        // change.
        IInstalledInstallerService installed = injector.getInstance(IInstalledInstallerService.class);
        open(SAMPLE_DISTRO);
        assertEquals("onInstallationComplete", install("example-app").await());
        // Installing a product also installs the installer as a component of its own, here at
        // version 1.0.0.
        Path old = temp.resolve("products/components/1c-enterprise-installer/1.0.0-linux-x86_64");
        assertEquals(List.of("README.txt", "bin/1ce-installer"), filesUnder(old));
        assertTrue(Files.isExecutable(old.resolve("bin/1ce-installer")));
        assertEquals(old, installed.getInstallerInfo().orElseThrow().getInstallerComponentPath());

        Path distro = copyOfSampleDistro();
        // The copy now announces installer 1.1.0 in its manifest and its archive name.
        withInstallerVersion(distro, "1.0.0", "1.1.0");
        reopen(distro);
        Events events = install("example-docs");

        assertEquals("onInstallationComplete", events.await(), events.toString());
        Path newer = old.resolveSibling("1.1.0-linux-x86_64");
        // Installing another product from the newer distro moves the installer: the old folder is
        // emptied, the new one holds the files, and PATH points only at the new bin folder.
        assertEquals(List.of(), filesUnder(old));
        assertEquals(List.of("README.txt", "bin/1ce-installer"), filesUnder(newer));
        String path = settings("path/system-path");
        assertTrue(path.contains(newer.resolve("bin").toString()) && !path.contains(old.toString()), path);
        InstalledInstallerInfo info = installed.getInstallerInfo().orElseThrow();
        assertEquals(newer, info.getInstallerComponentPath());
        assertEquals("1.1.0", info.getInstalledInstallerVersion().toString());

        // a running installer older than the installed one does not replace it, even by a newer distro's one
        withInstallerVersion(distro, "1.1.0", "1.2.0");
        reopen(distro);
        // An action does run in this session, yet the installed installer stays at 1.1.0 and no
        // 1.2.0 folder appears.
        assertEquals("onInstallationComplete", uninstall("example-docs").await());
        assertEquals(newer, installed.getInstallerInfo().orElseThrow().getInstallerComponentPath());
        assertFalse(Files.exists(old.resolveSibling("1.2.0-linux-x86_64")));
    }

    @Test
    void failedPreconditionsInstallNothing() throws Exception {
        open(SAMPLE_DISTRO);
        // A name with a space and a colon fails user validation, and the failure names the product
        // it came from.
        LinuxUserParameters badUser = LinuxUserParameters.builder().setName("no such:name")
                .setAction(UserAction.CREATE).build();
        IPreconditionFailure user = preconditionFailure(InstallationActionRequest.builder()
                .requestInstall(installParams("example-app").setUserInfo(badUser).build()));
        assertEquals(appKey(), assertInstanceOf(IUserActionsValidationFailure.class, user).getProductKey());

        Path target = componentDir("client");
        Files.createDirectories(target);
        // A stray file makes the client's target folder count as not empty.
        Files.writeString(target.resolve("left-over.txt"), "");
        reopen(SAMPLE_DISTRO);
        IPreconditionFailure notEmpty = preconditionFailure(InstallationActionRequest.builder()
                .requestInstall(installParams("example-app").build()));
        // The failure lists exactly that folder, and besides the stray file nothing is written
        // under products or settings.
        assertEquals(Set.of(target), assertInstanceOf(IProductsHomeNotEmptyFailure.class, notEmpty).getExistingPaths());
        assertEquals(List.of("components/client/1.0.0-linux-x86_64/left-over.txt"),
                filesUnder(temp.resolve("products")));
        assertEquals(List.of(), filesUnder(temp.resolve("settings")));

        reopen(SAMPLE_DISTRO);
        // Version 9.9.9 is not in the distro, which ends in onInstallationError rather than a
        // precondition failure, and again nothing is written.
        ProductInstallationParams absent = ProductInstallationParams.builder().setKey(new ProductKey("example-app",
                SemanticVersion.parse("9.9.9"), appKey().getOsType(), appKey().getArchitecture()))
                .setSelectedComponents(allComponents()).build();
        Events events = run(InstallationActionRequest.builder().requestInstall(absent).build());
        assertEquals("onInstallationError", events.await(), events.toString());
        assertEquals(List.of("components/client/1.0.0-linux-x86_64/left-over.txt"),
                filesUnder(temp.resolve("products")));
    }

    @Test
    void signatureAndHardwareFailuresUnlessTheUserConfirmsIgnoringThem() throws Exception {
        Path distro = copyOfSampleDistro();
        // The docs archive is replaced by an unsigned one, so its signature check fails.
        writeCar(distro.resolve("components/docs-1.0.0-x86_64.car"), "doc/guide.txt");
        // Raises the required memory in the manifest so that the hardware check fails for
        // example-docs.
        edit(distro, "\"2025\"\n    hardware: {memory: 268435456", "\"2025\"\n    hardware: {memory: 1125899906842624");
        open(distro);
        ProductInstallationParams docs = installParams("example-docs").build();

        // Failures come one at a time: the signature first, then, once that is confirmed, the
        // hardware check, with nothing installed in between.
        assertInstanceOf(ISignatureValidationFailure.class,
                preconditionFailure(InstallationActionRequest.builder().requestInstall(docs)));
        assertInstanceOf(IHardwareValidationFailure.class, preconditionFailure(InstallationActionRequest.builder()
                .requestInstall(docs).confirmSignatureWarningsIgnorance()));
        assertEquals(List.of(), filesUnder(temp.resolve("products")));

        // With both warnings confirmed, the installation goes ahead.
        Events events = run(InstallationActionRequest.builder().requestInstall(docs)
                .confirmSignatureWarningsIgnorance().confirmHardwareChecksIgnorance().build());
        assertEquals("onInstallationComplete", events.await(), events.toString());
        // The data/ prefix of the archive entry is not part of the installed path.
        assertEquals(List.of("doc/guide.txt"), filesUnder(componentDir("docs")));
    }

    @Test
    void confirmedNonEmptyTargetDirectoryIsDeletedAndInstallationProceeds() throws Exception {
        open(SAMPLE_DISTRO);
        Path target = componentDir("client");
        // Old content in the target folder would normally fail the preconditions; here the folder
        // is confirmed for deletion.
        Files.createDirectories(target.resolve("old"));
        Files.writeString(target.resolve("old/left-over.txt"), "");

        Events events = run(InstallationActionRequest.builder().requestInstall(installParams("example-app").build())
                .confirmDirectoriesDeletion(Set.of(target)).build());

        assertEquals("onInstallationComplete", events.await(), events.toString());
        assertEquals(List.of("bin/example-client", "share/client.conf"), filesUnder(target));
        // The confirmed folder is emptied before the installation writes its own files, so the old
        // subfolder is gone.
        assertFalse(Files.exists(target.resolve("old")));
    }

    @Test
    void suspendedInstallationDoesNotCompleteUntilResumed() throws Exception {
        open(SAMPLE_DISTRO);
        Events events = new Events();
        // These futures let the test wait for the two events without polling.
        CompletableFuture<Void> started = new CompletableFuture<>();
        CompletableFuture<Void> completed = new CompletableFuture<>();
        IInstallationListener listener = signalling(events,
                Map.of("onProductInstallationStarted", started, "onInstallationComplete", completed));

        manager.startInstallation(InstallationActionRequest.builder()
                .requestInstall(installParams("example-app").build()).build(), listener);
        // Suspends right after the start; the product start must still arrive, but completion must
        // not come within a second and the product folder stays empty.
        manager.suspendInstallation();
        started.get(30, TimeUnit.SECONDS);
        assertThrows(TimeoutException.class, () -> completed.get(1, TimeUnit.SECONDS));
        assertEquals(List.of(), filesUnder(productDir()));

        // Once resumed, the installation runs to completion and writes the product files.
        manager.resumeInstallation();
        assertEquals("onInstallationComplete", events.await(), events.toString());
        assertEquals(List.of("logo.svg", "readme.txt"), filesUnder(productDir()));
    }

    @Test
    void cancelledInstallationIsRolledBack() throws Exception {
        CountDownLatch clientPathAdded = new CountDownLatch(1);
        // Wraps the real path management; adding the client's folder signals the latch and then
        // blocks for up to 30 seconds, which holds the installation part way through.
        IPathManagement holdingAtClientPath = new IPathManagement() {
            private final PathManagement path = new PathManagement();

            @Override
            public boolean add(Path dir, PathType type, Consumer<String> log) {
                boolean added = path.add(dir, type, log);
                if (dir.toString().contains("/components/client/")) {
                    clientPathAdded.countDown();
                    try {
                        new CountDownLatch(1).await(30, TimeUnit.SECONDS); // until the cancellation interrupts
                    } catch (InterruptedException e) {
                        // Catching the exception clears the interrupt flag, so it is set again for
                        // the calling code to see.
                        Thread.currentThread().interrupt();
                    }
                }
                return added;
            }

            @Override
            public boolean remove(Path dir, PathType type, Consumer<String> log) {
                return path.remove(dir, type, log);
            }
        };
        // The manager is rebuilt with this path management bound before any session is opened on
        // it.
        manager = managerWith(binder -> binder.bind(IPathManagement.class).toInstance(holdingAtClientPath));
        open(SAMPLE_DISTRO);
        // A LinkedHashSet keeps the insertion order, with client last.
        Set<ComponentKey> clientLast = new LinkedHashSet<>(List.of(component("common"), component("runtime"),
                component("client")));
        Events events = new Events();
        manager.startInstallation(InstallationActionRequest.builder().requestInstall(installParams("example-app")
                .setSelectedComponents(clientLast).build()).build(), events.listener());
        // By the time the install blocks, the shortcut and the registry entry already exist, so
        // the rollback has real work to undo.
        assertTrue(clientPathAdded.await(30, TimeUnit.SECONDS));
        assertTrue(Files.exists(shortcut()) && settings("ring/registry.txt").contains("example-tools"));

        Events cancellation = new Events();
        // Cancellation reports to a listener of its own, separate from the installation's events.
        manager.cancelInstallation(cancellation.listener());

        assertEquals("onCancellationComplete", cancellation.await(), cancellation + "\n" + events);
        // The product never reports completion, and everything made so far is undone, down to the
        // inventory seen by a new session.
        assertFalse(events.names().contains("onProductInstallationComplete"), events.toString());
        assertEquals(List.of(), filesUnder(productDir()));
        for (String id : List.of("common", "runtime", "client")) {
            assertEquals(List.of(), filesUnder(componentDir(id)), id);
        }
        assertFalse(Files.exists(shortcut()));
        assertFalse(settings("applications/mimeapps.list").contains("example-app"));
        assertFalse(settings("path/system-path").contains("client"));
        assertFalse(settings("ring/registry.txt").contains("example-tools"));
        assertFalse(reopen(SAMPLE_DISTRO).target().isProductInstalled(appKey()));
    }

    /** Runs the request, expecting it to fail its preconditions, and returns the failure. */
    private IPreconditionFailure preconditionFailure(InstallationActionRequest.Builder request) throws Exception {
        // The request must end in onPreconditionsFailed without ever starting, and the failure is
        // that event's first argument.
        Events events = run(request.build());
        assertEquals("onPreconditionsFailed", events.await(), events.toString());
        assertFalse(events.names().contains("onInstallationStarted"));
        return (IPreconditionFailure) events.args("onPreconditionsFailed")[0];
    }

    /** A listener recording into the events that also completes the future of an event when it comes. */
    private static IInstallationListener signalling(Events events, Map<String, CompletableFuture<Void>> signals) {
        // The proxy forwards every listener call to the recorder, then completes the future
        // registered for that method's name; other names complete a throwaway future.
        IInstallationListener recorder = events.listener();
        return (IInstallationListener) Proxy.newProxyInstance(IInstallationListener.class.getClassLoader(),
                new Class<?>[] {IInstallationListener.class}, (proxy, method, args) -> {
                    method.invoke(recorder, args);
                    signals.getOrDefault(method.getName(), new CompletableFuture<>()).complete(null);
                    return null;
                });
    }

    private ProductKey appKey() {
        return distroProduct("example-app").getProductKey();
    }

    private ComponentKey component(String id) {
        // Throws NoSuchElementException if no component has that id.
        return allComponents().stream().filter(c -> c.getId().equals(id)).findFirst().orElseThrow();
    }

    private Set<ComponentKey> allComponents() {
        // The component keys are whatever the default install parameters of example-app select.
        return installParams("example-app").build().getSelectedComponents();
    }

    private Path productDir() {
        return InstalledFilesLayout.getProductDir(temp.resolve("products"), appKey());
    }

    private Path componentDir(String id) {
        // docs is the first component of example-docs; every other id is looked up among
        // example-app's components.
        ComponentKey key = id.equals("docs")
                ? distroProduct("example-docs").getAllComponents().get(0).getComponentKey() : component(id);
        return InstalledFilesLayout.getComponentDir(temp.resolve("products"), key);
    }

    private Path shortcut() {
        // The shortcut sits under the product's display name and is named after the component and
        // its version.
        return temp.resolve("settings/applications/Example application/Example client 1.0.0.desktop");
    }

    /** A file of the settings folder, empty if it is missing. */
    private String settings(String file) throws IOException {
        Path path = temp.resolve("settings").resolve(file);
        // A missing file gives an empty string, so the contains and startsWith checks do not
        // throw.
        return Files.exists(path) ? Files.readString(path) : "";
    }

    private Set<String> installedComponentIds(IInstallationSession session) {
        return session.target().getInstalledComponents(appKey()).stream().map(InstalledComponentInfo::getKey)
                .map(ComponentKey::getId).collect(Collectors.toSet());
    }

    /** Gives the copy's installer another version: the manifest and the archive's name. */
    private static void withInstallerVersion(Path distro, String version, String newVersion) throws IOException {
        // Matching on the id and the version line together changes only the installer's version,
        // e.g. from 1.0.0 to 1.1.0.
        edit(distro, "id: 1c-enterprise-installer\n  version: " + version,
                "id: 1c-enterprise-installer\n  version: " + newVersion);
        Path car = distro.resolve("components/1c-enterprise-installer-" + version + "-x86_64.car");
        // The archive is renamed to match, e.g. 1c-enterprise-installer-1.0.0-x86_64.car becomes
        // 1c-enterprise-installer-1.1.0-x86_64.car.
        Files.move(car, car.resolveSibling("1c-enterprise-installer-" + newVersion + "-x86_64.car"));
    }

    /** Writes an unsigned archive holding one file under data/, with its path as its text. */
    private static void writeCar(Path archive, String file) throws IOException {
        // The resources close in reverse order, the jar first, so the archive is finished before
        // the file closes.
        try (OutputStream out = Files.newOutputStream(archive); JarOutputStream jar = new JarOutputStream(out)) {
            jar.putNextEntry(new JarEntry("data/" + file));
            jar.write(file.getBytes());
        }
    }
}
