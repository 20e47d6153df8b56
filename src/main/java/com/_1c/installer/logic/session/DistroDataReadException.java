/*
 * An installer initialization failure that passes its message and underlying cause unchanged to
 * the superclass.
 */
package com._1c.installer.logic.session;

import com._1c.installer.logic.InstallerInitializationException;

public class DistroDataReadException extends InstallerInitializationException
{
    public DistroDataReadException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
