// Stand-in for the Paper server API (io.papermc.paper.dialog.DialogResponseView): called members only.
package io.papermc.paper.dialog;

import org.jetbrains.annotations.Nullable;

/** The values a player submitted, by input key; supplied by the server. */
public interface DialogResponseView {

    /** The text or selected option id of the input, or null when there is no such input. */
    @Nullable String getText(String key);
}
