// Stand-in for the Paper server API (io.papermc.paper.registry.data.dialog.action.DialogAction): called members only.
package io.papermc.paper.registry.data.dialog.action;

import java.util.Objects;
import net.kyori.adventure.text.event.ClickCallback;

/** What a dialog button does when clicked. */
public interface DialogAction {

    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClickAction(callback, options);
    }

    /** Calls back into the plug-in with the submitted values (options: uses and lifetime). */
    record CustomClickAction(DialogActionCallback callback, ClickCallback.Options options)
        implements DialogAction {

        public CustomClickAction {
            Objects.requireNonNull(callback, "callback");
            Objects.requireNonNull(options, "options");
        }
    }
}
