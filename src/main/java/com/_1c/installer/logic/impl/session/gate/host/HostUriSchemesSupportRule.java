/*
 * Reports URI schemes as supported on every OS type except MAC_OS.
 */
package com._1c.installer.logic.impl.session.gate.host;

import com._1c.chassis.gears.env.OsType;

public final class HostUriSchemesSupportRule
{
    public static boolean areUriSchemesSupported(OsType osType)
    {
        return osType != OsType.MAC_OS;
    }

    private HostUriSchemesSupportRule()
    {
    }
}
