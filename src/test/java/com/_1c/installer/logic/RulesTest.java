/*
 * Checks three rules through whole install and uninstall runs. The installer version a product
 * requires is compared by semantic-version precedence. Installed products and components are found
 * by glob patterns. An uninstall error names the component and the product in their places.
 * installer.version is cleared after every test so a value set here does not leak into others.
 */
package com._1c.installer.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.installer.logic.session.host.ITargetHostService;
import com._1c.installer.logic.session.install.IPreconditionFailure;
import com._1c.installer.model.installed.InstalledProductInfo;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Version order, glob matching and message texts, as the module's own code uses them. */
class RulesTest extends InstallerTestBase {

    @AfterEach
    void clearInstallerVersion() {
        System.clearProperty("installer.version");
    }

    /**
     * 1.1.0-beta.11 ranks below 1.1.0-rc.2 because beta sorts before rc, so the preconditions fail
     * with a message naming both versions. 1.1.0-rc.10 passes, because numeric identifiers compare
     * as numbers: 10 is above 2, whereas as text "10" would sort before "2".
     */
    @Test
    void productAskingForNewerInstallerFailsPreconditionsByVersionPrecedence() throws Exception {
        Path distro = copyOfSampleDistro();
        edit(distro, "installerVersion: 1.0.0", "installerVersion: 1.1.0-rc.2");
        open(distro);

        System.setProperty("installer.version", "1.1.0-beta.11");
        Events refused = install("example-app");
        assertEquals("onPreconditionsFailed", refused.await());
        // The first argument of onPreconditionsFailed carries the error list. Joining it with
        // newlines lets the multi-line message be matched as one string.
        IPreconditionFailure failure = (IPreconditionFailure) refused.args("onPreconditionsFailed")[0];
        String errors = String.join("\n", failure.getErrors());
        assertTrue(errors.contains("Current 1C:Enterprise Installer version is 1.1.0-beta.11.\n"
                + "A list of products unavailable for installation:\n"
                + "Product Example application requires 1C:Enterprise Installer version higher or equal to "
                + "1.1.0-rc.2 for installation."), errors);

        System.setProperty("installer.version", "1.1.0-rc.10");
        assertEquals("onInstallationComplete", install("example-app").await());
    }

    /**
     * Only * and ? act as wildcards here. A dot, a plus sign or a bracket matches only itself, so
     * example.app, example-ap+ and [e]xample-app find nothing, and x86.64 does not match. A null
     * version or architecture places no constraint.
     */
    @Test
    void installedProductsAndComponentsAreFoundByGlobs() throws Exception {
        open(SAMPLE_DISTRO);
        assertEquals("onInstallationComplete", install("example-app").await());
        reopen(SAMPLE_DISTRO);
        ITargetHostService target = manager.currentSession().target();
        ProductKey app = target.getInstalledProducts().get(0).getKey();

        assertEquals(List.of("example-app"), ids(target.findInstalledProducts("example-*", null, null)));
        assertEquals(List.of("example-app"), ids(target.findInstalledProducts("example-ap?", "1.?.0", "X86_64")));
        assertEquals(List.of(), ids(target.findInstalledProducts("example.app", null, null)));
        assertEquals(List.of(), ids(target.findInstalledProducts("example-app", "1.0.0", "x86.64")));
        assertEquals(List.of(), ids(target.findInstalledProducts("example-ap+", null, null)));
        assertEquals(List.of(), ids(target.findInstalledProducts("[e]xample-app", null, null)));
        // "c*" matches both client and common, and the ids are sorted because the lookup order is
        // not asserted.
        assertEquals(List.of("client", "common"), target.findInstalledComponents(app, "c*", "1.0.0").stream()
                .map(c -> c.getKey().getId()).sorted().collect(Collectors.toList()));
        assertEquals(1, target.findInstalledComponents(app, "?untime", null).size());
    }

    @Test
    void uninstallErrorNamesComponentAndProductInTheirPlacesWithApostrophe() throws Exception {
        open(SAMPLE_DISTRO);
        assertEquals("onInstallationComplete", install("example-app").await());
        // A malformed line appended to the ring registry is expected to make removal of the
        // runtime's ring modules fail, so the uninstall ends only partially complete.
        Files.writeString(temp.resolve("settings/ring/registry.txt"), "broken line\n", StandardOpenOption.APPEND);
        reopen(SAMPLE_DISTRO);

        Events events = uninstall("example-app");
        assertEquals("onInstallationPartialComplete", events.await(), events::toString);
        // The second argument of onProductUninstallationError is compared in full, including the
        // quoting and the apostrophe after the component name.
        assertEquals("Failed to remove component \"Shared runtime (1.0.0)\"'s ring modules in the process of"
                + " uninstallation of product \"Example application (1.0.0)\".",
                events.args("onProductUninstallationError")[1]);
    }

    private static List<String> ids(List<InstalledProductInfo> products) {
        return products.stream().map(p -> p.getKey().getId()).collect(Collectors.toList());
    }

}
