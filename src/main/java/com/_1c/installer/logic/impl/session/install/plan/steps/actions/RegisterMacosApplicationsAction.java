/*
 * Registers macOS application bundles for a product or component. Each bundle is appended to a
 * caller-supplied list as soon as it is registered, so the caller can pass exactly the registered
 * bundles to rollback. rollback unregisters bundles by their path.
 */
package com._1c.installer.logic.impl.session.install.plan.steps.actions;

import com._1c.installer.logic.impl.session.gate.host.MacosApplicationService;
import com._1c.installer.model.distro.macos.MacosApplicationInfo;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class RegisterMacosApplicationsAction
{
    @Inject
    private MacosApplicationService macosAppService;

    public void apply(
        List<MacosApplicationInfo> macosApps,
        @Nullable ProductKey productKey,
        @Nullable ComponentKey componentKey,
        Path containerRootPath,
        List<MacosApplicationInfo> createdMacosApps)
    {
        // The interrupt flag is only read, not cleared; an interrupted thread registers nothing
        // and leaves the list unchanged.
        if (Thread.currentThread().isInterrupted())
        {
            return;
        }

        for (MacosApplicationInfo macosApp : macosApps)
        {
            macosAppService.register(macosApp, productKey, componentKey, containerRootPath);
            // Added only after register returns, so a bundle whose registration threw is not in
            // the list.
            createdMacosApps.add(macosApp);
        }
    }

    public void rollback(
        List<MacosApplicationInfo> macosApps,
        @Nullable ProductKey productKey,
        @Nullable ComponentKey componentKey,
        Path containerRootPath)
    {
        // Unregisters each given bundle by its path, with the same keys and root as used for
        // registration.
        macosApps.forEach(ma -> macosAppService.unregister(ma.getPath(), productKey, componentKey, containerRootPath));
    }
}
