/*
 * Registers URI schemes for a product or component. A scheme that references a shortcut is created
 * from that shortcut's info; any other scheme is created against the root path. Each scheme is
 * appended to the caller's createdSchemes list after it is created, so the caller can pass exactly
 * that list to rollback. rollback deletes schemes by protocol.
 */
package com._1c.installer.logic.impl.session.install.plan.steps.actions;

import com._1c.installer.logic.impl.session.gate.host.UriSchemeService;
import com._1c.installer.model.distro.net.UriSchemeInfo;
import com._1c.installer.model.distro.shortcut.ShortcutInfo;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class RegisterUriSchemesAction
{
    @Inject
    private UriSchemeService uriSchemeService;

    public void apply(
        List<UriSchemeInfo> schemes,
        @Nullable List<ShortcutInfo> shortcuts,
        @Nullable ProductKey productKey,
        @Nullable ComponentKey componentKey,
        Path root,
        List<UriSchemeInfo> createdSchemes)
    {
        // Checked once before the loop; an interrupted thread creates no schemes.
        if (Thread.currentThread().isInterrupted())
        {
            return;
        }

        for (UriSchemeInfo scheme : schemes)
        {
            if (scheme.getShortcutReference() != null)
            {
                String shortcutId = scheme.getShortcutReference().getId();
                Preconditions.checkState(
                    !Strings.isNullOrEmpty(shortcutId),
                    "Shortcut reference id must not be null or empty");
                // With a null shortcuts list, the lookup is empty, so any scheme that references a
                // shortcut fails the next check.
                Optional<ShortcutInfo> os = shortcuts == null ? Optional.empty()
                    : shortcuts.stream().filter(s -> shortcutId.equals(s.getId())).findAny();
                // A dangling reference throws IllegalStateException; schemes already created stay
                // in createdSchemes for rollback.
                Preconditions.checkState(os.isPresent(), "Shortcut reference id must reference existing shortcut");
                uriSchemeService.create(scheme, os.get(), productKey, componentKey);
            }
            else
            {
                uriSchemeService.create(scheme, productKey, componentKey, root);
            }
            // Recorded only after create returns, so a scheme whose creation threw is not rolled
            // back.
            createdSchemes.add(scheme);
        }
    }

    public void rollback(List<UriSchemeInfo> schemes)
    {
        // Deletion needs only the protocol, so schemes created either way are removed the same
        // way.
        schemes.forEach(s -> uriSchemeService.delete(s.getProtocol()));
    }
}
