package com._1c.installer.logic.session;

import com._1c.installer.logic.session.distro.IDistroService;
import com._1c.installer.logic.session.host.ITargetHostService;
import com._1c.installer.logic.session.host.IUserService;

import javax.annotation.Nonnull;

/**
 * Represents an opened 1C:Installer session on the host machine.
 */
public interface IInstallationSession
{
    /**
     * Returns the object that provides operations on this session's product distro,
     * like information about the products contained in the distro and distro signature validation.
     */
    @Nonnull
    IDistroService distro();

    /**
     * Returns the object that provides operations on target host (where the session is opened),
     * like information about installed products and other properties of installation system.
     */
    @Nonnull
    ITargetHostService target();

    /**
     * Returns the object that checks and validates target OS user data.
     */
    @Nonnull
    IUserService user();
}
