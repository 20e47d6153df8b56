package com._1c.installer.logic.impl.session.gate.host;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com._1c.chassis.os.desktop.IOsDesktopService;
import com._1c.chassis.os.desktop.IOsUriSchemeService;
import com._1c.chassis.os.desktop.KnownFolder;
import com._1c.chassis.os.desktop.UriSchemeRegistrationParameters;
import com._1c.installer.logic.impl.session.core.ParametersResolver;
import com._1c.installer.model.distro.net.UriSchemeInfo;
import com._1c.installer.model.distro.shortcut.ShortcutInfo;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides URI schemes registration.
 */
public class UriSchemeService {
    private static final Logger LOGGER = LoggerFactory.getLogger(UriSchemeService.class);

    private final IOsUriSchemeService osUriSchemeService;

    @Inject
    private ParametersResolver resolver;

    @Inject
    private IEnvironment env;

    @Inject
    UriSchemeService(IOsDesktopService desktopService) {
        // The OS service is obtained once and reused for every call.
        this.osUriSchemeService = desktopService.getOsUriSchemeService();
    }

    /**
     * Registers specific URI scheme.
     * <P>
     * WARNING: must not be used if the operating system is Linux or macOS.
     * Shortcut-based URI scheme registration should be used in Linux
     * (see {@link #create(UriSchemeInfo, ShortcutInfo, ProductKey, ComponentKey)}).
     * </P>
     * @param scheme description of the scheme
     * @param productKey Key used to resolve parameters in scheme parameter, must be null for scheme,
     *                   which doesn't belongs to product
     * @param componentKey Key used to resolve parameters in scheme parameters, must be null for scheme,
     *                     which doesn't belongs to component
     * @param containerRootPath path to product or component folder. If both keys is null, path to installation folder
     */
    public void create(
            UriSchemeInfo scheme,
            @Nullable ProductKey productKey,
            @Nullable ComponentKey componentKey,
            Path containerRootPath) {
        // Fails with IllegalStateException on macOS before anything is registered.
        checkNotOnMac();
        Preconditions.checkArgument(!Strings.isNullOrEmpty(scheme.getProtocol()), "protocol must not be null or empty");

        UriSchemeRegistrationParameters.Builder builder = UriSchemeRegistrationParameters.builder();
        // An empty name is passed as null, the same as an absent name.
        builder.setName(Strings.emptyToNull(scheme.getName()));
        builder.setArgs(resolver.resolve(productKey, componentKey, scheme.getArgs()));
        // The leading separator is stripped because Path.resolve returns an absolute argument
        // unchanged. For example, "/bin/app.exe" becomes containerRootPath/bin/app.exe.
        builder.setTargetFilePath(
                containerRootPath.resolve(removeStartingSlash(scheme.getTarget())));

        String icon = Strings.emptyToNull(scheme.getIcon());
        // The icon is optional; an empty value registers no icon path.
        builder.setIconPath(icon != null
                ? containerRootPath.resolve(removeStartingSlash(icon))
                : null);

        UriSchemeRegistrationParameters parameters = builder.build();
        // Progress messages from the OS service go to the info log.
        osUriSchemeService.registerUriScheme(scheme.getProtocol(), parameters, LOGGER::info);

        LOGGER.debug("URI scheme {} registered for {}", scheme, parameters.getTargetFilePath());
    }

    /**
     * Registers linux specific URI scheme, that uses shortcuts.
     * <P>
     * WARNING: must not be used if the operating system is not Linux.
     * </P>
     * @param scheme description of the scheme
     * @param shortcut description of the shortcut
     * @param productKey Key used to resolve parameters in scheme parameter, must be null for scheme,
     *                   which doesn't belongs to product
     * @param componentKey Key used to resolve parameters in scheme parameters, must be null for scheme,
     *                     which doesn't belongs to component
     */
    public void create(
            UriSchemeInfo scheme,
            ShortcutInfo shortcut,
            @Nullable ProductKey productKey,
            @Nullable ComponentKey componentKey) {
        checkOnLinux();
        // Here the protocol itself is resolved through parameters before validation, unlike the
        // other create, which uses it unresolved.
        String protocol = resolver.resolve(productKey, componentKey, scheme.getProtocol());
        Preconditions.checkArgument(!Strings.isNullOrEmpty(protocol), "protocol must not be null or empty");

        // The mapping is by constant name. A model constant with no same-named counterpart makes
        // valueOf throw IllegalArgumentException.
        KnownFolder knownFolder = convertKnownFolderToOsDesktop(shortcut.getKnownFolder());
        String relativePath = resolver.resolve(productKey, componentKey, shortcut.getPath());
        Preconditions.checkArgument(
                !Strings.isNullOrEmpty(relativePath),
                "shortcut relativePath must not be null or empty");
        osUriSchemeService.registerUriSchemeForShortcut(
                protocol,
                knownFolder,
                relativePath,
                LOGGER::info);

        LOGGER.debug("URI scheme {} registered for shortcut {}", protocol, relativePath);
    }

    /**
     * Deletes specific URI scheme.
     * <P>
     * WARNING: must not be used if the operating system is Linux or macOS.
     * Shortcut-based URI scheme registration should be used in Linux
     * (see {@link #create(UriSchemeInfo, ShortcutInfo, ProductKey, ComponentKey)}).
     * </P>
     * @param protocol identifier of the scheme to delete
     */
    public void delete(String protocol) {
        checkNotOnMac();
        Preconditions.checkArgument(!Strings.isNullOrEmpty(protocol), "protocol must not be null or empty");
        osUriSchemeService.unregisterUriScheme(protocol, LOGGER::info);
    }

    /**
     * @return path without starting slash or backslash, if had
     */
    private String removeStartingSlash(String path) {
        // The path must be non-empty; an empty string throws StringIndexOutOfBoundsException. Both
        // slash kinds are stripped so targets written with either separator resolve inside the
        // root.
        char c = path.charAt(0);
        return c == '/' || c == '\\' ? path.substring(1) : path;
    }

    /**
     * Converts distro model KnownFolder to OsDesktop KnownFolder
     * @param modelKnownFolder KnownFolder to convert
     * @return modelKnownFolder represented as OsDesktop KnownFolder
     */
    @Nonnull
    private KnownFolder convertKnownFolderToOsDesktop(com._1c.installer.model.distro.shortcut.KnownFolder
                                                              modelKnownFolder) {
        return KnownFolder.valueOf(modelKnownFolder.name());
    }

    private void checkNotOnMac() {
        // Only macOS is checked here.
        Preconditions.checkState(env.getOsType() != OsType.MAC_OS,
                "URI schemes registration is not supported for macOS. Use macOS application bundle registration instead.");
    }

    private void checkOnLinux() {
        // Any OS other than Linux fails with IllegalStateException.
        Preconditions.checkState(env.getOsType() == OsType.LINUX,
                "URI schemes registration via shortcuts is supported only for Linux");
    }
}
