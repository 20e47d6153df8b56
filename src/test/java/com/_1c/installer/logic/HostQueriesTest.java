/*
 * Exercises the target host service, the installed installer service and the parameters resolver
 * against the sample distro, mostly after installing a product in one session and opening a fresh
 * one on the same distro. The tests check which products and components are reported as installed,
 * their order, pattern searches and file URLs. They also check how distro links resolve against
 * the installed product and component folders, when the products home may change, and how the
 * required disk space is counted. Private helpers build a disk consumption request for all of a
 * product's components and compute the expected folders and byte sizes.
 */
package com._1c.installer.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.installer.logic.installer.IInstalledInstallerService;
import com._1c.installer.logic.installer.InstalledInstallerInfo;
import com._1c.installer.logic.session.IInstallationSession;
import com._1c.installer.logic.session.IParametersResolver;
import com._1c.installer.logic.session.host.DiskConsumptionRequest;
import com._1c.installer.logic.session.host.ITargetHostService;
import com._1c.installer.logic.session.host.ProductInstallationDiskParams;
import com._1c.installer.model.distro.component.ComponentInfo;
import com._1c.installer.model.distro.link.DistroApplicationLinkInfo;
import com._1c.installer.model.distro.link.DistroDocumentLinkInfo;
import com._1c.installer.model.distro.link.DistroLinkInfo;
import com._1c.installer.model.distro.link.DistroWebLinkInfo;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.installer.model.installed.DiskConsumption;
import com._1c.installer.model.installed.InstalledComponentInfo;
import com._1c.installer.model.installed.InstalledProductInfo;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The questions a caller asks of the target host, mostly after an installation committed in an earlier session. */
class HostQueriesTest extends InstallerTestBase {

    @Test
    void installedSoftwareIsQueriedInTheNextSession() throws Exception {
        // The session handed back is a fresh one, so the queries below read what the first session
        // left on the host.
        ITargetHostService target = installAndReopen(SAMPLE_DISTRO, "example-app").target();
        ProductKey app = distroProduct("example-app").getProductKey();
        ProductKey docs = distroProduct("example-docs").getProductKey();

        // Only example-app was installed, so the list holds exactly its key, while example-docs
        // from the same distro reads as not installed.
        assertEquals(List.of(app), target.getInstalledProducts().stream().map(InstalledProductInfo::getKey)
                .collect(Collectors.toList()));
        assertEquals("Example application", target.getInstalledProduct(app).orElseThrow().getDisplayName());
        assertTrue(target.isProductInstalled(app));
        assertFalse(target.isProductInstalled(docs));
        // All three components of the installed product are listed; asking for a product that is
        // not installed gives an empty list rather than an error.
        assertEquals(Set.of("common", "runtime", "client"), componentIds(target.getInstalledComponents(app)));
        assertTrue(target.getInstalledComponents(docs).isEmpty());
        ComponentKey client = component(distroProduct("example-app"), "client");
        assertEquals("Client", target.getInstalledComponent(app, client).orElseThrow().getDisplayName());
        // The patterns behave as wildcards here: "example-?pp" with "1.0.*" matches the one
        // installed product, and "c*" picks common and client but not runtime.
        assertEquals(1, target.findInstalledProducts("example-?pp", "1.0.*", "X86_64").size());
        assertEquals(Set.of("common", "client"), componentIds(target.findInstalledComponents(app, "c*", "1.*")));
        // A leading slash makes no difference: both forms give the same URL, and reading it yields
        // the content of readme.txt in the product folder.
        URL readme = target.getFileUrl(app, "/readme.txt").orElseThrow();
        assertEquals(target.getFileUrl(app, "readme.txt"), Optional.of(readme));
        try (InputStream in = readme.openStream()) {
            assertEquals(Files.readString(productDir(app).resolve("readme.txt")), new String(in.readAllBytes()));
        }
        // The product is also reported as removable.
        assertTrue(target.canBeUninstalled(app));
    }

    @Test
    void installedProductsComeNewestFirst() throws Exception {
        // The second product is installed in the reopened session, so the two installs happen in
        // separate sessions.
        installAndReopen(SAMPLE_DISTRO, "example-app");
        assertEquals("onInstallationComplete", install("example-docs").await());

        // The later install, example-docs, is listed first.
        assertEquals(List.of("example-docs", "example-app"), reopen(SAMPLE_DISTRO).target().getInstalledProducts()
                .stream().map(InstalledProductInfo::getId).collect(Collectors.toList()));
    }

    @Test
    void linksResolveUnderTheInstalledFolders() throws Exception {
        ITargetHostService target = installAndReopen(SAMPLE_DISTRO, "example-app").target();
        ProductKey app = distroProduct("example-app").getProductKey();
        ComponentKey client = component(distroProduct("example-app"), "client");
        // The client component has its own folder under products/components, apart from the
        // product folder.
        Path clientDir = temp.resolve("products/components/client/1.0.0-linux-x86_64");
        // The #{product.version} placeholder is expanded on resolution, so this path becomes
        // docs/1.0.0/guide.txt.
        Path guide = Paths.get("docs/#{product.version}/guide.txt");

        // A document link without a component resolves under the product folder, and its string
        // form is "id (name): path".
        assertEquals("guide (Guide): " + productDir(app).resolve("docs/1.0.0/guide.txt"),
                target.resolveLink(new DistroDocumentLinkInfo("guide", "Guide", app, null, guide)).toString());
        // With a component, the path goes under the component folder and is normalised, so
        // share/../share/client.conf collapses to share/client.conf.
        assertEquals("conf (Conf): " + clientDir.resolve("share/client.conf"), target.resolveLink(
                new DistroDocumentLinkInfo("conf", "Conf", app, client, Paths.get("share/../share/client.conf")))
                .toString());
        // Web links get their placeholders filled in: #{product.id} becomes example-app and
        // #{component.name} becomes the component's display name, Client.
        assertEquals("site (Site): https://example.com/example-app/Client", target.resolveLink(new DistroWebLinkInfo(
                "site", "Site", app, client, "https://example.com/#{product.id}/#{component.name}")).toString());
        Path exe = Paths.get("bin/example-client");
        // An application link with no working directory runs in the component folder, and its
        // arguments are expanded, so #{product.name} becomes Example application.
        assertEquals("run (Run): " + clientDir.resolve(exe) + " [--title=Example application] in " + clientDir,
                target.resolveLink(new DistroApplicationLinkInfo("run", "Run", app, client, exe, null,
                        List.of("--title=#{product.name}"))).toString());
        // A relative working directory resolves under the component folder, here its bin folder.
        assertEquals("run (Run): " + clientDir.resolve(exe) + " [] in " + clientDir.resolve("bin"),
                target.resolveLink(new DistroApplicationLinkInfo("run", "Run", app, client, exe, Paths.get("bin"),
                        List.of())).toString());
        // Without a component, both the program and the working directory fall under the product
        // folder.
        assertEquals("run (Run): " + productDir(app).resolve("readme.txt") + " [] in " + productDir(app),
                target.resolveLink(new DistroApplicationLinkInfo("run", "Run", app, null, Paths.get("readme.txt"), null,
                        List.of())).toString());
        // An anonymous DistroLinkInfo subclass is none of the document, web or application kinds,
        // and resolving it throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> target.resolveLink(new DistroLinkInfo("x", "X", app, null) {
        }));
    }

    @Test
    void productsHomeCanChangeAndEverythingCountsBeforeAnyInstallation() throws Exception {
        // Nothing is installed yet in this test.
        ITargetHostService target = open(SAMPLE_DISTRO).target();
        DistroProductInfo product = distroProduct("example-app");
        Path file = Files.writeString(temp.resolve("file"), "x");

        assertEquals(temp.resolve("products"), target.getProductsHome());
        assertTrue(target.canChangeProductsHome());
        // A non-empty result is an error: a relative path, an existing regular file and a path
        // below a file are all refused.
        assertTrue(target.validateProductsHome(Paths.get("relative/home")).isPresent());
        assertTrue(target.validateProductsHome(file).isPresent());
        assertTrue(target.validateProductsHome(file.resolve("below")).isPresent());
        // An empty result means the home is accepted, both for a folder that does not exist yet
        // and for an existing one.
        assertEquals(Optional.empty(), target.validateProductsHome(temp.resolve("new/home")));
        assertEquals(Optional.empty(), target.validateProductsHome(temp));

        BigInteger installer = manager.currentSession().distro().getDistroInfo().orElseThrow().getInstaller()
                .getSize().toBytes();
        // With nothing installed, the installer's own size is counted on top of the product's own
        // size and the sizes of all its components.
        BigInteger all = product.getOwnSize().toBytes().add(sizes(product.getAllComponents())).add(installer);
        DiskConsumption consumption = diskConsumption(target, temp.resolve("products"), "example-app");
        assertEquals(all, consumption.getRequired().toBytes());
        assertTrue(consumption.getAvailable().toBytes().signum() > 0);
        // A regular file given as the home reports zero available bytes.
        assertEquals(BigInteger.ZERO, diskConsumption(target, file, "example-app").getAvailable().toBytes());
    }

    @Test
    void productsHomeIsFixedAndOnlyNewSoftwareCountsAfterAnInstallation() throws Exception {
        ITargetHostService target = installAndReopen(SAMPLE_DISTRO, "example-app").target();
        DistroProductInfo docs = distroProduct("example-docs");

        assertEquals(temp.resolve("products"), target.getProductsHome());
        // After an installation, the products home can no longer be changed.
        assertFalse(target.canChangeProductsHome());
        // The installed product needs no more space, and example-docs needs its own size plus its
        // components, without the installer's size, since the installer is already in place.
        assertEquals(BigInteger.ZERO,
                diskConsumption(target, temp.resolve("products"), "example-app").getRequired().toBytes());
        assertEquals(docs.getOwnSize().toBytes().add(sizes(docs.getAllComponents())),
                diskConsumption(target, temp.resolve("products"), "example-docs").getRequired().toBytes());
    }

    @Test
    void installedInstallerIsKnownWithoutASession() throws Exception {
        // Before any installation there is no installed installer.
        assertEquals(Optional.empty(), injector.getInstance(IInstalledInstallerService.class).getInstallerInfo());
        open(SAMPLE_DISTRO);
        assertEquals("onInstallationComplete", install("example-app").await());
        // The session is closed and a new injector is built, so the answer below comes without any
        // open session.
        manager.closeSession().get(30, TimeUnit.SECONDS);

        InstalledInstallerInfo info = newInjector().getInstance(IInstalledInstallerService.class).getInstallerInfo()
                .orElseThrow();
        // The installer sits as a component of its own under products/components, in its version's
        // folder.
        Path dir = temp.resolve("products/components/1c-enterprise-installer/1.0.0-linux-x86_64");
        assertEquals(dir, info.getInstallerComponentPath());
        assertEquals(SemanticVersion.parse("1.0.0"), info.getInstalledInstallerVersion());
        assertTrue(Files.isRegularFile(dir.resolve("bin/1ce-installer")));
    }

    @Test
    void productNamesComeFromTheInventoryInASessionWithoutDistro() throws Exception {
        open(SAMPLE_DISTRO);
        ProductKey app = distroProduct("example-app").getProductKey();
        ComponentKey client = component(distroProduct("example-app"), "client");
        assertEquals("onInstallationComplete", install("example-app").await());
        // The new session has no distro, so the names below can only come from what the
        // installation recorded.
        reopen(null);

        IParametersResolver resolver = injector.getInstance(IParametersResolver.class);
        // Both placeholders are filled in, giving "Example application: Client".
        assertEquals("Example application: Client",
                resolver.resolve(app, client, "#{product.name}: #{component.name}"));
    }

    /** Installs the products in a session on the distro, closes it and opens a new one on the same distro. */
    private IInstallationSession installAndReopen(Path distro, String... productIds) throws Exception {
        open(distro);
        // await gives the name of the final event, so anything but onInstallationComplete fails
        // the test.
        assertEquals("onInstallationComplete", install(productIds).await());
        return reopen(distro);
    }

    private DiskConsumption diskConsumption(ITargetHostService target, Path home, String productId) throws Exception {
        // Builds a request to install every component of the product into the given home, then
        // waits up to 30 seconds for the asynchronous result.
        DistroProductInfo product = distroProduct(productId);
        return target.calculateDiskConsumption(DiskConsumptionRequest.builder().setProductsHome(home)
                .requestInstall(ProductInstallationDiskParams.builder().setKey(product.getProductKey())
                        .setSelectedComponents(product.getAllComponents().stream()
                                .map(DistroComponentInfo::getComponentKey).collect(Collectors.toSet()))
                        .build())
                .build()).get(30, TimeUnit.SECONDS);
    }

    private Path productDir(ProductKey key) {
        // For example, example-app 1.0.0 maps to products/products/example-app/1.0.0-linux-x86_64.
        return temp.resolve("products/products").resolve(key.getId()).resolve(key.getVersion() + "-linux-x86_64");
    }

    private static BigInteger sizes(List<? extends ComponentInfo> components) {
        // Sums the sizes in bytes; an empty list sums to zero.
        return components.stream().map(c -> c.getSize().toBytes()).reduce(BigInteger.ZERO, BigInteger::add);
    }

    private static Set<String> componentIds(List<InstalledComponentInfo> components) {
        // Collects the ids into a set, so the comparisons ignore order.
        return components.stream().map(c -> c.getKey().getId()).collect(Collectors.toSet());
    }

    private static ComponentKey component(DistroProductInfo product, String id) {
        // Throws NoSuchElementException if the product has no component with that id.
        return product.getAllComponents().stream().map(DistroComponentInfo::getComponentKey)
                .filter(k -> k.getId().equals(id)).findFirst().orElseThrow();
    }
}
