/*
 * Checks that a SINGLETON component keeps only one installed version on the host. Installing a
 * product with the newer runtime replaces the older runtime's files and its ring registration.
 * Installing a product with the older runtime afterwards leaves the newer one in place. Each
 * product is installed in a session of its own from an edited copy of the sample distro, and
 * results are read from files under temp.
 */
package com._1c.installer.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.installer.logic.session.install.InstallationActionRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

/** Two products share the singleton component runtime: example-app its 1.0.0, example-docs of a copy its 1.1.0. */
class SingletonComponentsTest extends InstallerTestBase {
    /**
     * Set by giveDocsRuntime110, which must run before installInNewSession because sessions are
     * opened on this copy.
     */
    private Path distro;
    /**
     * Relative to temp: the folder holding one subfolder per installed runtime version and
     * platform.
     */
    private final Path runtimes = Path.of("products/components/runtime");

    @Test
    void newerSingletonReplacesTheOlderOnesFilesAndRingModule() throws Exception {
        // After example-app, only the 1.0.0 runtime files exist. After example-docs, the 1.0.0
        // folder is gone, the 1.1.0 files hold the new content, and the registry has one
        // tab-separated line pointing into the 1.1.0 folder.
        giveDocsRuntime110();
        installInNewSession("example-app");
        assertEquals(List.of("1.0.0-linux-x86_64/lib/ring/example-tools.txt", "1.0.0-linux-x86_64/lib/runtime.txt"),
                filesUnder(temp.resolve(runtimes)));

        installInNewSession("example-docs");

        Path newer = temp.resolve(runtimes).resolve("1.1.0-linux-x86_64");
        assertEquals(List.of("1.1.0-linux-x86_64/lib/ring/example-tools.txt", "1.1.0-linux-x86_64/lib/runtime.txt"),
                filesUnder(temp.resolve(runtimes)));
        assertEquals("runtime 1.1.0", Files.readString(newer.resolve("lib/runtime.txt")));
        assertEquals(List.of("example-tools\tx86_64\t1.1.0\t" + newer.resolve("lib/ring/example-tools.txt")),
                Files.readAllLines(temp.resolve("settings/ring/registry.txt")));
    }

    @Test
    void olderSingletonKeepsTheNewerInstalled() throws Exception {
        giveDocsRuntime110();
        installInNewSession("example-docs");
        installInNewSession("example-app");

        assertEquals(List.of("1.1.0-linux-x86_64/lib/ring/example-tools.txt", "1.1.0-linux-x86_64/lib/runtime.txt"),
                filesUnder(temp.resolve(runtimes)));
        assertTrue(filesUnder(temp.resolve("products/components/client")).contains(
                "1.0.0-linux-x86_64/bin/example-client"));
    }

    /** Makes a copy of the sample whose example-docs has runtime 1.1.0. */
    private void giveDocsRuntime110() throws IOException {
        distro = copyOfSampleDistro();
        Path manifest = distro.resolve("distro.yml");
        // Appends a runtime 1.1.0 entry with two files and one ring module. Its six-space indent
        // must match the component list it joins in distro.yml.
        Files.writeString(manifest, Files.readString(manifest) + "      - id: runtime\n        version: 1.1.0\n"
                + "        inclusion: SINGLETON\n        localizations: {en: {name: Shared runtime}}\n"
                + "        ringModules: [{name: example-tools, file: lib/ring/example-tools.txt}]\n"
                + "        files:\n          - {path: lib/runtime.txt}\n"
                + "          - {path: lib/ring/example-tools.txt}\n");
        // Writes the component archive as a jar whose data/ entries hold the two listed files. The
        // ring module entry is left empty.
        try (OutputStream out = Files.newOutputStream(distro.resolve("components/runtime-1.1.0-x86_64.car"));
                JarOutputStream car = new JarOutputStream(out)) {
            car.putNextEntry(new JarEntry("data/lib/runtime.txt"));
            car.write("runtime 1.1.0".getBytes());
            car.putNextEntry(new JarEntry("data/lib/ring/example-tools.txt"));
        }
    }

    /** Installs the product of the copy with all its components in a session of its own, as a run of the installer. */
    private void installInNewSession(String productId) throws Exception {
        // A second install reopens the session on the same copy, because the first install left a
        // session open.
        if (manager.currentSessionIfOpened().isPresent()) {
            reopen(distro);
        } else {
            open(distro);
        }
        // Installs the product with the parameters built by installParams and confirms that
        // signature warnings are ignored.
        Events events = run(InstallationActionRequest.builder().requestInstall(installParams(productId).build())
                .confirmSignatureWarningsIgnorance().build());
        assertEquals("onInstallationComplete", events.await(), events.toString());
    }
}
