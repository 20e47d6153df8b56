/*
 * Declares localizable error texts shown when a products home directory fails validation: not
 * absolute, not a directory, not local, or not writable by the current user.
 */
package com._1c.installer.logic.impl.session.gate.host;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.file.Path;

@Localizable
public interface IMessagesList
{
    /**
     * Shared instance built by the localization factory; each method fills {0} with the given
     * path.
     */
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Path \"{0}\" is not absolute.")
    String productsHomeIsNotAbsolute(Path productsHomePath);

    @DefaultString("Path \"{0}\" is not a directory.")
    String productsHomeIsNotDirectory(Path productsHomePath);

    @DefaultString("Path \"{0}\" is not a directory in the local file system.")
    String productsHomeIsNotALocalDirectory(Path productsHomePath);

    @DefaultString("Current user does not have write permissions to directory \"{0}\".")
    String productsHomeIsNotWritable(Path productsHomePath);
}
