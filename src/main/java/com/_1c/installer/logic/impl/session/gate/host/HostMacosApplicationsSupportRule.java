/*
 * Decides from the OS type alone whether macOS application bundles can be registered: true only
 * for MAC_OS.
 */
package com._1c.installer.logic.impl.session.gate.host;

import com._1c.chassis.gears.env.OsType;

public final class HostMacosApplicationsSupportRule
{
    public static boolean areMacosApplicationsSupported(OsType osType)
    {
        return osType == OsType.MAC_OS;
    }

    private HostMacosApplicationsSupportRule()
    {
    }
}
