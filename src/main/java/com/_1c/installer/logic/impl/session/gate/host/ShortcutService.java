/*
 * Creates and deletes desktop shortcuts through the OS desktop service on every OS except macOS.
 * Creation resolves the shortcut path, arguments and working directory with the parameters
 * resolver for the given product and component, then roots the target, icon and working directory
 * under the container root after stripping one leading slash or backslash. Deletion accepts the
 * known folder as a model enum or as its name, converts it to the desktop enum by constant name
 * and resolves the relative path the same way.
 */
package com._1c.installer.logic.impl.session.gate.host;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com._1c.chassis.os.desktop.IOsDesktopService;
import com._1c.chassis.os.desktop.KnownFolder;
import com._1c.installer.logic.impl.session.core.ParametersResolver;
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

@SuppressWarnings("PMD.LawOfDemeter")
public class ShortcutService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ShortcutService.class);

    @Inject
    private ParametersResolver resolver;

    @Inject
    private IOsDesktopService desktop;

    @Inject
    private IEnvironment env;

    public void create(ShortcutInfo shortcut, @Nullable ProductKey productKey, @Nullable ComponentKey componentKey,
            Path containerRootPath)
    {
        checkNotOnMac();

        KnownFolder knownFolder = convertKnownFolderToOsDesktop(shortcut.getKnownFolder());
        String relativePath = resolver.resolve(productKey, componentKey, shortcut.getPath());
        Preconditions.checkArgument(!Strings.isNullOrEmpty(relativePath), "relativePath must not be null or empty");

        String args = resolver.resolve(productKey, componentKey, shortcut.getArgs());
        // An empty resolved working directory becomes null, so no working directory is passed.
        String workingDirectory = Strings
            .emptyToNull(resolver.resolve(productKey, componentKey, shortcut.getWorkingDirectory()));

        // The target and icon are not run through the resolver, unlike the path, arguments and
        // working directory; the target must be non-empty because its first character is read.
        Path targetPath = containerRootPath.resolve(removeStartingSlash(shortcut.getTarget()));

        String icon = Strings.emptyToNull(shortcut.getIcon());
        // An empty icon string is treated as no icon.
        Path iconPath = (icon != null) ? containerRootPath.resolve(removeStartingSlash(icon)) : null;
        
        Path wdPath = (workingDirectory != null) ? containerRootPath.resolve(removeStartingSlash(workingDirectory))
                : null;

        desktop.createFileShortcut(knownFolder, relativePath, targetPath, shortcut.getDescription(), iconPath, args,
                wdPath, shortcut.isRunAsAdmin(), LOGGER::info);

        LOGGER.debug("Shortcut {} created at {}:{}", shortcut, knownFolder.name(), relativePath);
    }

    public void delete(com._1c.installer.model.distro.shortcut.KnownFolder knownFolder, String relativePath,
            @Nullable ProductKey productKey, @Nullable ComponentKey componentKey)
    {
        checkNotOnMac();

        KnownFolder kf = convertKnownFolderToOsDesktop(knownFolder);

        delete(kf, relativePath, productKey, componentKey);
    }

    public void delete(String knownFolderName, String relativePath,
            @Nullable ProductKey productKey, @Nullable ComponentKey componentKey)
    {
        checkNotOnMac();

        KnownFolder kf = convertKnownFolderToOsDesktop(knownFolderName);

        delete(kf, relativePath, productKey, componentKey);
    }

    /**
     * Deletion needs no container root: only the folder and the resolved relative path identify
     * the shortcut.
     */
    private void delete(KnownFolder knownFolder, String relativePath,
            @Nullable ProductKey productKey, @Nullable ComponentKey componentKey)
    {
        String resolvedRelativePath = resolver.resolve(productKey, componentKey, relativePath);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(resolvedRelativePath),
                "resolvedRelativePath must not be null or empty");

        desktop.deleteFileShortcut(knownFolder, resolvedRelativePath, LOGGER::info);
    }

    @Nonnull
    private KnownFolder convertKnownFolderToOsDesktop(String knownFolderName)
    {
        // The name must match a constant of the desktop KnownFolder enum exactly, or valueOf
        // throws IllegalArgumentException.
        return KnownFolder.valueOf(knownFolderName);
    }

    @Nonnull
    private KnownFolder convertKnownFolderToOsDesktop(com._1c.installer.model.distro.shortcut.KnownFolder modelKnownFolder)
    {
        // Maps by constant name, so every model folder used must have a same-named constant in the
        // desktop enum.
        return KnownFolder.valueOf(modelKnownFolder.name());
    }

    private String removeStartingSlash(String path)
    {
        char c = path.charAt(0);
        return (c == '/' || c == '\\') ? path.substring(1) : path;
    }

    private void checkNotOnMac()
    {
        // Throws IllegalStateException on macOS before anything is resolved.
        Preconditions.checkState(env.getOsType() != OsType.MAC_OS, "macOS does not support custom shortcuts");
    }

}
