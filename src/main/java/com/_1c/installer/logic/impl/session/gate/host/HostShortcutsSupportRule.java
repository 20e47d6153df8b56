/*
 * Reports custom shortcuts as supported on every OS type except MAC_OS.
 */
package com._1c.installer.logic.impl.session.gate.host;

import com._1c.chassis.gears.env.OsType;

public final class HostShortcutsSupportRule
{
    public static boolean areShortcutsSupported(OsType osType)
    {
        return osType != OsType.MAC_OS;
    }

    private HostShortcutsSupportRule()
    {
    }
}
