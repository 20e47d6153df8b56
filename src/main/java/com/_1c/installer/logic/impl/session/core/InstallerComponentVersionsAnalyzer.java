/*
 * Decides whether the installer component must be uninstalled, installed, or both, by comparing
 * three versions: the one recorded in the central inventory, the one shipped in the distro, and
 * the one of the running installer. initialize reads all three into fields under one lock. The
 * haveTo methods then answer from those cached values and never reread the sources, so they give
 * meaningful answers only after initialize has run. Either action also requires that the running
 * installer is not older than the installed one.
 */
package com._1c.installer.logic.impl.session.core;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.info.IInstallerInfoService;
import com._1c.installer.logic.impl.session.gate.inventory.CentralInventory;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IInventoryVersion;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the actual installer version from the installed files, from the distro, or from the running installer.
 */
@ThreadSafe
public class InstallerComponentVersionsAnalyzer
{
    private static final Logger LOGGER = LoggerFactory.getLogger(InstallerComponentVersionsAnalyzer.class);

    private final IInstallerInfoService installerInfoService;

    private final CentralInventory centralInventory;

    private final IDistroDataService distroDataService;

    /**
     * Guards the three version fields. Where the inventory is also read, this lock is taken before
     * the monitor of centralInventory.
     */
    private final Object lock = new Object();

    @GuardedBy("lock")
    private SemanticVersion installedInstallerComponentVersion;

    @GuardedBy("lock")
    private SemanticVersion distroInstallerComponentVersion;

    @GuardedBy("lock")
    private SemanticVersion selfVersion;

    @Inject
    InstallerComponentVersionsAnalyzer(CentralInventory centralInventory, IDistroDataService distroDataService,
            IInstallerInfoService installerInfoService)
    {
        this.centralInventory = centralInventory;
        this.distroDataService = distroDataService;
        this.installerInfoService = installerInfoService;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("InstallerComponentVersionsAnalyzer [");
        synchronized (lock)
        {
            sb.append("installedInstallerComponentVersion=[").append(installedInstallerComponentVersion).append(']');
            sb.append(", distroInstallerComponentVersion=[").append(distroInstallerComponentVersion).append(']');
            sb.append(", selfVersion=[").append(selfVersion).append(']');
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Initialize the versions.
     *
     * @throws InterruptedException the operation is aborted
     */
    public void initialize() throws InterruptedException
    {
        // All three reads happen under one lock, so the haveTo methods see a matching set of
        // values.
        synchronized (lock)
        {
            installedInstallerComponentVersion = getInstalledInstallerVersion();
            distroInstallerComponentVersion = getDistroInstallerVersion();
            selfVersion = getSelfVersion();
        }

        LOGGER.debug("Installed installer component version = {}", installedInstallerComponentVersion);
        LOGGER.debug("Distro installer component version = {}", distroInstallerComponentVersion);
        LOGGER.debug("Running installer version = {}", selfVersion);

        if (haveToUninstallInstaller())
        {
            LOGGER.debug("Going to uninstall old installer");
        }
        if (haveToInstallInstaller())
        {
            LOGGER.debug("Going to install new installer from the distro");
        }
    }

    /**
     * Determines if the currently installed version of the installer is older than in the distro.
     *
     * @return true if old installer must be uninstalled first
     */
    public boolean haveToUninstallInstaller()
    {
        synchronized (lock)
        {
            // Needs both an installed and a distro version, with the distro one newer and the
            // running installer at least as new as the installed one. For example, installed
            // 1.0.0, distro 1.1.0 and running 1.0.0 give true, while running 0.9.0 gives false.
            return installedInstallerComponentVersion != null //
                    && distroInstallerComponentVersion != null //
                    && distroInstallerComponentVersion.compareTo(installedInstallerComponentVersion) > 0 //
                    && (installedInstallerComponentVersion == null //
                            || selfVersion.compareTo(installedInstallerComponentVersion) >= 0);
        }
    }

    /**
     * Determines if reinstalling the installer must be performed.
     *
     * @return true if reinstalling the installer must be performed first
     */
    public boolean haveToReinstallInstaller()
    {
        synchronized (lock)
        {
            // Java monitors are reentrant, so the two checks may be called while this lock is
            // held, and holding it keeps both checks on the same field values.
            return haveToUninstallInstaller() && haveToInstallInstaller();
        }
    }

    /**
     * Determines if new version of the installer was found in the distro.
     *
     * @return true if new installer must be installed first.
     */
    public boolean haveToInstallInstaller()
    {
        synchronized (lock)
        {
            // Unlike uninstalling, installing needs no installed version: with nothing installed
            // and distro 1.1.0 the result is true.
            return distroInstallerComponentVersion != null //
                    && (installedInstallerComponentVersion == null //
                            || distroInstallerComponentVersion.compareTo(installedInstallerComponentVersion) > 0) //
                    && (installedInstallerComponentVersion == null //
                            || selfVersion.compareTo(installedInstallerComponentVersion) >= 0);
        }
    }

    private SemanticVersion getSelfVersion()
    {
        return installerInfoService.getVersion();
    }

    @Nullable
    private SemanticVersion getDistroInstallerVersion()
    {
        return distroDataService.isDistroExists() //
                ? distroDataService.getDistroInfo().getInstaller().getComponentKey().getVersion() //
                : null;
    }

    @Nullable
    private SemanticVersion getInstalledInstallerVersion() throws InterruptedException
    {
        Preconditions.checkState(centralInventory != null, "centralInventory must not be null");

        // The inventory's current version is read while holding its monitor, the same monitor
        // ParametersResolver holds for its inventory reads.
        synchronized (centralInventory)
        {
            final IInventoryVersion version = centralInventory.getCurrentVersion();
            if (version != null)
                return version.getMetadata().getInstallerComponent().map(IInstallerComponent::getVersion).orElse(null);
        }
        return null;
    }
}
