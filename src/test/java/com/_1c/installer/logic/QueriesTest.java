/*
 * Checks the read-only services of an open session, and the services usable without one, against
 * the sample distro and altered copies of it. Signature tests record each listener call through a
 * proxy as the method name plus the id of its argument. User tests change installer.os.type
 * between calls to show that validation rules follow it. The parameter resolver is fetched through
 * a provider, so its failure before a session opens can be seen. The last test shows that only one
 * session at a time can hold the inventory, even across separate injectors.
 */
package com._1c.installer.logic;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.installer.logic.distro.IDistroPathValidator;
import com._1c.installer.logic.session.ConcurrentInstallerProcessException;
import com._1c.installer.logic.session.IInstallationManager;
import com._1c.installer.logic.session.IParametersResolver;
import com._1c.installer.logic.session.distro.IDistroService;
import com._1c.installer.logic.session.distro.IDistroSignatureValidationListener;
import com._1c.installer.logic.session.host.IUserService;
import com._1c.installer.model.distro.component.ComponentInfo;
import com._1c.installer.model.distro.distro.DistroInfo;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.inject.Provider;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** The questions a caller asks of a session's distro and user service, and of the services that need no session. */
class QueriesTest extends InstallerTestBase {

    /**
     * The sample lists example-app and example-docs, and only example-app is a default product.
     */
    @Test
    void distroQueriesAnswerFromTheSample() throws Exception {
        IDistroService distro = open(SAMPLE_DISTRO).distro();
        ProductKey app = distroProduct("example-app").getProductKey();

        assertEquals("example-distro", distro.getDistroInfo().orElseThrow().getDistroKey().getId());
        assertEquals(List.of("example-app", "example-docs"), ids(distro.getProducts()));
        assertEquals(List.of("example-app"), ids(distro.getDefaultProducts()));
        assertEquals("Example application", distro.getProduct(app).getDisplayName());
        // The '*' id pattern and the '?' version pattern each match both products for X86_64, so
        // both ids come back.
        assertEquals(List.of("example-app", "example-docs"),
                ids(new ArrayList<>(distro.findDistroProductInfos("example-*", "1.0.?", "X86_64"))));
        // The 'c*' pattern picks common and client but not runtime, and null is passed for the
        // last pattern.
        assertEquals(Set.of("common", "client"), distro.findDistroComponentInfos(app, "c*", null).stream()
                .map(c -> c.getComponentKey().getId()).collect(Collectors.toSet()));
        // A product file resolves to a URL that can be read as a stream, while a missing file
        // gives an empty Optional rather than an exception.
        URL readme = distro.getFileUrl(app, "readme.txt").orElseThrow();
        try (InputStream in = readme.openStream()) {
            assertEquals("Example application: a sample product of the example distro.",
                    new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
        }
        assertEquals(Optional.empty(), distro.getFileUrl(app, "no-such-file.txt"));
    }

    /**
     * Every archive in the sample is signed, so each entity reports Ok and the run ends with a
     * single onAllEntitiesOk.
     */
    @Test
    void signedSampleArchivesAreAllOk() throws Exception {
        open(SAMPLE_DISTRO);

        List<String> events = signatureEvents();

        // The distro, installer and product events come first in a fixed order, and the three
        // component events follow in any order, hence the set comparison.
        assertEquals(List.of("onDistroOk example-distro", "onInstallerOk 1c-enterprise-installer",
                "onProductOk example-app"), events.subList(0, 3));
        assertEquals(Set.of("onComponentOk common", "onComponentOk runtime", "onComponentOk client"),
                Set.copyOf(events.subList(3, 6)));
        assertEquals(List.of("onAllEntitiesOk"), events.subList(6, events.size()));
    }

    @Test
    void unsignedComponentArchiveGivesWarnings() throws Exception {
        Path distro = copyOfSampleDistro();
        // Stripping the signature from the client archive makes that component warn and the distro
        // warn with it, while the other entities stay Ok.
        replaceByUnsigned(distro.resolve("components/client-1.0.0-x86_64.car"));
        open(distro);

        List<String> events = signatureEvents();

        assertTrue(events.containsAll(List.of("onDistroWarning example-distro",
                "onInstallerOk 1c-enterprise-installer", "onProductOk example-app", "onComponentOk common",
                "onComponentOk runtime", "onComponentWarning client")), events::toString);
        // The closing summary becomes onAnyEntityWarning instead of onAllEntitiesOk.
        assertEquals("onAnyEntityWarning", events.get(events.size() - 1));
        assertFalse(events.contains("onAllEntitiesOk"));
    }

    @Test
    void sessionWithoutDistroHasNoProductsAndNothingToWarnAbout() throws Exception {
        // A null distro path still opens a session, and its distro service reports no distro and
        // no products.
        IDistroService distro = open(manager, null).distro();

        assertFalse(distro.isDistroFound());
        assertEquals(Optional.empty(), distro.getDistroInfo());
        assertTrue(distro.getProducts().isEmpty());
        List<String> events = new ArrayList<>();
        // With nothing selected and no distro, validation reports only the summary event.
        distro.signatureValidationDetails(Set.of(), Set.of(), recorder(events));
        assertEquals(List.of("onAllEntitiesOk"), events);
    }

    /**
     * With installer.os.type unset, the checks follow Linux rules. Each validate method returns an
     * empty Optional when the value passes and a present one when it fails.
     */
    @Test
    void userQueriesFollowLinuxRules() throws Exception {
        IUserService user = open(SAMPLE_DISTRO).user();
        // a user of the host, in the Linux accounts stand-in's passwd file
        Path passwd = Files.createDirectories(temp.resolve("settings/users")).resolve("passwd");
        // This single passwd line makes app_user an existing user of the host.
        Files.writeString(passwd, "app_user:x:1000:1000::/home/app_user:/bin/sh\n");

        assertTrue(user.isUserExists("app_user"));
        assertFalse(user.isUserExists("no-such-user"));
        assertEquals(Optional.empty(), user.validateUsername("app_user"));
        assertTrue(user.validateUsername("App User").isPresent());
        assertEquals(Optional.empty(), user.validatePassword("s3cret!"));
        // A colon in a password, a line break in a description and an empty group name are each
        // rejected.
        assertTrue(user.validatePassword("a:b").isPresent());
        assertEquals(Optional.empty(), user.validateUserDescription("Runs the example"));
        assertTrue(user.validateUserDescription("two\nlines").isPresent());
        assertEquals(Optional.empty(), user.validateGroupName("app-users"));
        assertTrue(user.validateGroupName("").isPresent());
        // An empty name is an argument error rather than a false result.
        assertThrows(IllegalArgumentException.class, () -> user.isUserExists(""));
    }

    /**
     * The property is changed after the session opens, yet the same IUserService follows it, so
     * the OS type is read on each call.
     */
    @Test
    void userRulesFollowTheHostOs() throws Exception {
        IUserService user = open(SAMPLE_DISTRO).user();

        System.setProperty("installer.os.type", "WINDOWS");
        // Windows accepts a space in a name but rejects a slash.
        assertEquals(Optional.empty(), user.validateUsername("App User"));
        assertTrue(user.validateUsername("a/b").isPresent());
        System.setProperty("installer.os.type", "MAC_OS");
        // On macOS every name counts as existing, and a slash in a name and an empty group name
        // are both accepted.
        assertTrue(user.isUserExists("no-such-user"));
        assertEquals(Optional.empty(), user.validateUsername("a/b"));
        assertEquals(Optional.empty(), user.validateGroupName(""));
    }

    /**
     * Before a session opens, getting a resolver fails. The IllegalStateException may be wrapped
     * by the injector, so the whole cause chain is searched. After opening, the same provider
     * yields a resolver.
     */
    @Test
    void parametersResolveOnlyWhileASessionIsOpen() throws Exception {
        Provider<IParametersResolver> resolvers = injector.getProvider(IParametersResolver.class);
        assertCause(IllegalStateException.class, assertThrows(RuntimeException.class, resolvers::get));
        open(SAMPLE_DISTRO);
        IParametersResolver resolver = resolvers.get();
        DistroProductInfo product = distroProduct("example-app");
        ProductKey app = product.getProductKey();
        ComponentKey client = component(product, "client");
        ComponentKey installer = manager.currentSession().distro().getDistroInfo().orElseThrow().getInstaller()
                .getComponentKey();

        // Product and component placeholders are filled from the distro. For example, client's
        // version and architecture appear as 1.0.0 and x86_64.
        assertEquals("example-app 1.0.0 x86_64 Example application / client 1.0.0 x86_64 Client",
                resolver.resolve(app, client, "#{product.id} #{product.version} #{product.arch} #{product.name}"
                        + " / #{component.id} #{component.version} #{component.arch} #{component.name}"));
        // A product context fills product placeholders and leaves component ones as written.
        assertEquals("Example application #{component.id}",
                resolver.resolve(resolver.productContext(app), "#{product.name} #{component.id}"));
        assertEquals("Client", resolver.resolve(resolver.componentContext(app, client), "#{component.name}"));
        // The installer component has a context of its own, built from the key in the distro info.
        assertEquals("1c-enterprise-installer 1.0.0", resolver.resolve(resolver.InstallerComponentContext(installer),
                "#{component.name} #{component.version}"));
        ProductKey notInDistro = new ProductKey("example-app", SemanticVersion.parse("9.0.0"), app.getOsType(),
                app.getArchitecture());
        // For a key whose version the distro lacks, #{product.name} falls back to the product id.
        assertEquals("example-app", resolver.resolve(notInDistro, null, "#{product.name}"));
        assertEquals("no placeholders", resolver.resolve(app, client, "no placeholders"));
        // Resolving #{product.home} here throws rather than leaving the placeholder in place.
        assertThrows(IllegalStateException.class, () -> resolver.resolve(app, null, "#{product.home}"));
    }

    @Test
    void distroPathValidatorAcceptsOnlyADistroFolder() {
        IDistroPathValidator validator = injector.getInstance(IDistroPathValidator.class);

        assertDoesNotThrow(() -> validator.validateSourceDirectory(SAMPLE_DISTRO));
        // The test's temp folder is refused with IllegalArgumentException, while the sample folder
        // passes.
        assertThrows(IllegalArgumentException.class, () -> validator.validateSourceDirectory(temp));
    }

    @Test
    void secondSessionOnTheSameInventoryFailsUntilTheFirstCloses() throws Exception {
        open(SAMPLE_DISTRO);

        // A manager from a second injector shares the same inventory folder, and its open fails
        // with ConcurrentInstallerProcessException as the future's cause.
        ExecutionException failure = assertThrows(ExecutionException.class,
                () -> open(newInjector().getInstance(IInstallationManager.class), SAMPLE_DISTRO));
        assertInstanceOf(ConcurrentInstallerProcessException.class, failure.getCause());
        manager.closeSession().get(30, TimeUnit.SECONDS);
        IInstallationManager next = newInjector().getInstance(IInstallationManager.class);
        open(next, SAMPLE_DISTRO);
        // This session is closed here because teardown closes only the manager in the field.
        next.closeSession().get(30, TimeUnit.SECONDS);
    }

    /** Runs the signature validation of example-app with all its components; the listener calls, in order. */
    private List<String> signatureEvents() {
        List<String> events = new ArrayList<>();
        // The list is read as soon as the call returns, so these tests expect every listener call
        // to happen before signatureValidationDetails returns.
        manager.currentSession().distro()
                .signatureValidationDetails(Set.of(installParams("example-app").build()), Set.of(), recorder(events));
        return events;
    }

    /** A listener that records each call as its name and the id of its argument. */
    private static IDistroSignatureValidationListener recorder(List<String> events) {
        // A call without arguments, such as onAllEntitiesOk, is recorded by name alone. Otherwise
        // the first argument's id is appended, giving for example "onComponentOk client".
        return (IDistroSignatureValidationListener) Proxy.newProxyInstance(QueriesTest.class.getClassLoader(),
                new Class<?>[] {IDistroSignatureValidationListener.class},
                (proxy, method, args) -> events.add(method.getName() + (args == null ? "" : " " + id(args[0]))));
    }

    private static String id(Object entity) {
        // Distro and product entities carry their own key types. Anything else is cast to
        // ComponentInfo, so any other argument type throws inside the listener.
        if (entity instanceof DistroInfo) {
            return ((DistroInfo) entity).getDistroKey().getId();
        }
        if (entity instanceof DistroProductInfo) {
            return ((DistroProductInfo) entity).getProductKey().getId();
        }
        return ((ComponentInfo) entity).getComponentKey().getId();
    }

    private static List<String> ids(List<DistroProductInfo> products) {
        return products.stream().map(p -> p.getProductKey().getId()).collect(Collectors.toList());
    }

    private static ComponentKey component(DistroProductInfo product, String id) {
        return product.getAllComponents().stream().map(DistroComponentInfo::getComponentKey)
                .filter(k -> k.getId().equals(id)).findFirst().orElseThrow();
    }

    /** Rewrites an archive as a plain zip of its data entries, without the signature. */
    private static void replaceByUnsigned(Path archive) throws Exception {
        // The new zip is written beside the archive and then moved over it, so the archive is
        // never read and overwritten at once.
        Path unsigned = archive.resolveSibling("unsigned.zip");
        try (ZipFile signed = new ZipFile(archive.toFile());
                OutputStream file = Files.newOutputStream(unsigned);
                ZipOutputStream out = new ZipOutputStream(file)) {
            for (ZipEntry entry : Collections.list(signed.entries())) {
                // Only entries under data/ are copied, so entries outside data/, the signature
                // among them, are dropped.
                if (entry.getName().startsWith("data/")) {
                    // A fresh ZipEntry is used so the stored sizes of the signed entry are not
                    // carried into the new stream.
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    signed.getInputStream(entry).transferTo(out);
                }
            }
        }
        Files.move(unsigned, archive, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The search starts at thrown itself, so a match at any depth passes, and a failure reports
     * the whole chain.
     */
    private static void assertCause(Class<? extends Throwable> type, Throwable thrown) {
        for (Throwable t = thrown; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return;
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " in " + thrown, thrown);
    }
}
