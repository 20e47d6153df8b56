/*
 * Registers and unregisters macOS application bundles through the OS desktop service, refusing to
 * run on any other OS. Each call resolves the bundle path with the parameters resolver for the
 * given product and component, rejects an empty result, strips one leading slash or backslash and
 * resolves the rest against the container root to get the absolute bundle path.
 */
package com._1c.installer.logic.impl.session.gate.host;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com._1c.chassis.os.desktop.IMacosApplicationService;
import com._1c.installer.logic.impl.session.core.ParametersResolver;
import com._1c.installer.model.distro.macos.MacosApplicationInfo;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("PMD.LawOfDemeter")
public class MacosApplicationService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MacosApplicationService.class);

    @Inject
    private ParametersResolver resolver;

    @Inject
    private IMacosApplicationService macosApplicationService;

    @Inject
    private IEnvironment env;

    public void register(MacosApplicationInfo macosApp, @Nullable ProductKey productKey,
            @Nullable ComponentKey componentKey,
            Path containerRootPath)
    {
        checkOnMac();
        String path = resolver.resolve(productKey, componentKey, macosApp.getPath());
        Preconditions.checkArgument(!Strings.isNullOrEmpty(path), "path must not be null or empty");
        // A missing protocol list becomes an empty list, so the OS service always receives a list.
        List<String> protocols = macosApp.getProtocols() == null ? Collections.emptyList() : macosApp.getProtocols();

        Path absolutePath = containerRootPath.resolve(removeStartingSlash(path));
        macosApplicationService.registerApplication(absolutePath, protocols, LOGGER::info);

        LOGGER.debug("macOS application bundle {} registered for protocols {}", path, protocols);
    }

    public void unregister(String path, @Nullable ProductKey productKey, @Nullable ComponentKey componentKey,
            Path containerRootPath)
    {
        checkOnMac();
        String resolvedPath = resolver.resolve(productKey, componentKey, path);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(resolvedPath), "path must not be null or empty");

        Path absolutePath = containerRootPath.resolve(removeStartingSlash(resolvedPath));
        macosApplicationService.unregisterApplication(absolutePath, LOGGER::info);
    }

    private String removeStartingSlash(String path)
    {
        // Callers have already rejected empty paths, so the first character exists. Removing it
        // keeps resolve from replacing the container root: "/Apps/X.app" under /root becomes
        // /root/Apps/X.app.
        char c = path.charAt(0);
        return (c == '/' || c == '\\') ? path.substring(1) : path;
    }

    private void checkOnMac()
    {
        // Throws IllegalStateException on any non-macOS OS, before any path is resolved.
        Preconditions.checkState(env.getOsType() == OsType.MAC_OS,
                "macOS application bundle registration is supported only for macOS");
    }

}
