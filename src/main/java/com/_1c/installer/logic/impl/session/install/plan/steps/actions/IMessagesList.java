/*
 * Declares the localizable messages that the actions log. LocalizableFactory creates the shared
 * implementation. Each method returns the text given in its @DefaultString, with {0} and {1}
 * filled from its arguments in order.
 */
package com._1c.installer.logic.impl.session.install.plan.steps.actions;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

@Localizable
public interface IMessagesList
{
    /**
     * Shared instance; the actions call it as IMessagesList.Messages.fileChanged(...) and similar.
     */
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("IO error.")
    String ioException();

    @DefaultString("Cannot remove directory \"{0}\" from PATH environment variable: \"{1}\".")
    String cannotRemovePathFromPath(String directory, String reason);

    /**
     * Logged by DeleteFromPathEnvAction when rollback cannot re-add a directory; the reason is the
     * exception message.
     */
    @DefaultString("Cannot append directory \"{0}\" to PATH environment variable: \"{1}\".")
    String cannotAppendPathToPath(String directory, String reason);

    @DefaultString("Cannot delete file \"{0}\".")
    String cannotDeleteFile(String path);

    @DefaultString("Cannot detect if file \"{0}\" was changed. File will not be deleted.")
    String cannotDigestFile(String path);

    @DefaultString("Cannot delete directory \"{0}\".")
    String cannotDeleteDirectory(String path);

    /**
     * Logged by DeleteFilesAction when a modifiable file's digest differs from the recorded SHA-1.
     */
    @DefaultString("File \"{0}\" has been changed since it was installed. The file will not be deleted.")
    String fileChanged(String path);

    @DefaultString("File \"{0}\" deleted.")
    String fileDeleted(String path);

    @DefaultString("Unchanged files search has been interrupted.")
    String collectUnchangedFilesInterrupted();

    @DefaultString("Rollback of action \"{0}\" has been interrupted.")
    String rollbackInterrupted(String action);

    @DefaultString("Failed to calculate digest of file \"{0}\".")
    String failedToCalculateDigest(String path);
}
