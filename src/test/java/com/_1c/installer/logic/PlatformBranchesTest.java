/*
 * Runs installations of the sample distro with the installer.os.type property set to WINDOWS or
 * MAC_OS, and checks the files the host code writes under the test's temporary settings folder.
 * Each test sets the property in its own body, and the base class clears it after each test. One
 * test builds its own manager through managerWith so that a proxy replaces the Windows user
 * service, and it reassigns the manager field so teardown closes that manager's session.
 */
package com._1c.installer.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.chassis.os.user.UserManagementException;
import com._1c.chassis.os.user.windows.IWindowsUserService;
import com._1c.chassis.os.user.windows.LsaAccountRight;
import com._1c.chassis.os.user.windows.WindowsUserService;
import com._1c.installer.logic.session.install.IUserParameters.UserAction;
import com._1c.installer.logic.session.install.InstallationActionRequest;
import com._1c.installer.logic.session.install.WindowsUserParameters;
import com._1c.packaging.inventory.InstalledFilesLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The branches of the Windows and macOS hosts, run on their stand-ins with the environment's OS type set. */
class PlatformBranchesTest extends InstallerTestBase {

    /**
     * Creates a Windows user while installing example-docs, then expects the accounts file to hold
     * exactly one line for that user, which begins with the name and ends with the description.
     */
    @Test
    void windowsProductUserIsCreated() throws Exception {
        System.setProperty("installer.os.type", "WINDOWS");
        open(SAMPLE_DISTRO);
        WindowsUserParameters user = WindowsUserParameters.builder().setName("exampleapp").setPassword("Secret-123")
                .setDescription("Runs the example").setAction(UserAction.CREATE).build();

        // example-docs: the sample's URI scheme refers to a shortcut, which only Linux supports
        Events events = run(InstallationActionRequest.builder()
                .requestInstall(installParams("example-docs").setUserInfo(user).build()).build());

        assertEquals("onInstallationComplete", events.await(), events.toString());
        // The accounts file lives under the folder that installer.settings.dir points at, which
        // the base class sets to the test's temp folder.
        List<String> accounts = Files.readAllLines(temp.resolve("settings/windows/accounts"));
        assertEquals(1, accounts.size(), accounts.toString());
        assertTrue(accounts.get(0).startsWith("exampleapp:") && accounts.get(0).endsWith(":Runs the example"),
                accounts.get(0));
    }

    /**
     * An UPDATE of an existing user fails part-way when batch logon is granted, and the rollback
     * must leave the account line exactly as it was seeded.
     */
    @Test
    void rolledBackUpdateOfWindowsUserKeepsTheGroupsAndRightsItHadBefore() throws Exception {
        System.setProperty("installer.os.type", "WINDOWS");
        Path accounts = Files.createDirectories(temp.resolve("settings/windows")).resolve("accounts");
        // The user is seeded before any session opens, so the update has an existing account to
        // change, and this same line is the expected content after rollback.
        Files.writeString(accounts, "exampleapp:USER_PRIV_USER::USERS:SE_SERVICE_LOGON_NAME:Old comment\n");
        IWindowsUserService service = new WindowsUserService();
        // The proxy forwards every call to a real WindowsUserService except addAccountRight for
        // batch logon, which throws to make the update fail.
        IWindowsUserService refusingBatchLogon = (IWindowsUserService) Proxy.newProxyInstance(
                IWindowsUserService.class.getClassLoader(), new Class<?>[] {IWindowsUserService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("addAccountRight") && args[1] == LsaAccountRight.SE_BATCH_LOGON_NAME) {
                        throw new UserManagementException("The policy refuses batch logon.");
                    }
                    // The reflective call wraps the service's own exceptions, so the cause is
                    // rethrown for callers to see the original exception type.
                    try {
                        return method.invoke(service, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        // The new injector binds the proxy over the example's user service, and the field is
        // reassigned so the base class's teardown closes this manager's session.
        manager = managerWith(binder -> binder.bind(IWindowsUserService.class).toInstance(refusingBatchLogon));
        open(SAMPLE_DISTRO);
        WindowsUserParameters user = WindowsUserParameters.builder().setName("exampleapp")
                .setDescription("Runs the example").setAction(UserAction.UPDATE).build();

        Events events = run(InstallationActionRequest.builder()
                .requestInstall(installParams("example-docs").setUserInfo(user).build()).build());

        // Only the rollback event is checked, not which final event ended the run.
        assertTrue(events.names().contains("onProductInstallationRollback"), events.toString());
        assertEquals(List.of("exampleapp:USER_PRIV_USER::USERS:SE_SERVICE_LOGON_NAME:Old comment"),
                Files.readAllLines(accounts));
    }

    /**
     * Adds a macOS application to the manifest and raises the hardware memory requirement, then
     * expects the install to complete anyway because macOS skips the hardware check.
     */
    @Test
    void macosApplicationsAreRegisteredAndHardwareIsNotChecked() throws Exception {
        Path distro = copyOfSampleDistro();
        Path manifest = distro.resolve("distro.yml");
        String yaml = Files.readString(manifest);
        String app = "installerVersion: 1.0.0\n    hardware: {memory: 268435456,";
        // The edit is anchored on this exact text, so the test fails here first if the manifest's
        // layout changes.
        assertTrue(yaml.contains(app));
        Files.writeString(manifest, yaml.replace(app, "installerVersion: 1.0.0\n"
                + "    macosApplications: [{path: Example.app, protocols: [example-app]}]\n"
                + "    hardware: {memory: 1125899906842624,")); // more memory than any host: not checked on macOS
        System.setProperty("installer.os.type", "MAC_OS");
        open(distro);

        Events events = install("example-app");

        assertEquals("onInstallationComplete", events.await(), events.toString());
        // The product directory is derived from the products home and the product key, matching
        // where the application path is expected to resolve.
        Path product = InstalledFilesLayout.getProductDir(temp.resolve("products"),
                distroProduct("example-app").getProductKey());
        // Each registered application is one line: the absolute bundle path, a tab, then the
        // protocol.
        assertEquals(List.of(product.resolve("Example.app") + "\texample-app"),
                Files.readAllLines(temp.resolve("settings/macos/applications")));
        // On macOS nothing is written under settings/applications.
        assertEquals(List.of(), filesUnder(temp.resolve("settings/applications")));
    }
}
