/*
 * Creates shortcuts through ShortcutService and appends each one to a list supplied by the caller,
 * so that rollback can delete exactly those.
 */
package com._1c.installer.logic.impl.session.install.plan.steps.actions;

import com._1c.installer.logic.impl.session.gate.host.ShortcutService;
import com._1c.installer.model.distro.shortcut.ShortcutInfo;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class CreateShortcutsAction {

    @Inject
    private ShortcutService shortcutService;

    /**
     * @param root Directory, where actual installed component files are.
     */
    public void apply(
            List<ShortcutInfo> shortcuts,
            @Nullable ProductKey productKey,
            @Nullable ComponentKey componentKey,
            Path root,
            List<ShortcutInfo> createdShortcuts
    ) {
        // An interrupted thread creates nothing and leaves the list unchanged.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        for (ShortcutInfo s : shortcuts) {
            shortcutService.create(s, productKey, componentKey, root);
            // A shortcut is recorded only after it is created, so if a later one fails, the list
            // holds only the shortcuts created so far.
            createdShortcuts.add(s);
        }
    }

    public void rollback(List<ShortcutInfo> shortcuts, @Nullable ProductKey productKey, @Nullable ComponentKey componentKey) {
        // Each shortcut is deleted by its known folder and path for the given product and
        // component keys.
        shortcuts.forEach(s -> shortcutService.delete(s.getKnownFolder(), s.getPath(), productKey, componentKey));
    }
}
