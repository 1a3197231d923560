// Stand-in for the Paper server API (io.papermc.paper.registry.data.dialog.action.DialogActionCallback): called members only.
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;
import net.kyori.adventure.audience.Audience;

@FunctionalInterface
public interface DialogActionCallback {

    /** audience is the one who clicked (the Player). */
    void accept(DialogResponseView response, Audience audience);
}
