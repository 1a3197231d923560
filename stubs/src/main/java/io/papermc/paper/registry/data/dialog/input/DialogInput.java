// Stand-in for the Paper server API (io.papermc.paper.registry.data.dialog.input.DialogInput): called members only.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;
import net.kyori.adventure.text.Component;

/** A field of a dialog; its key names the value in the response. */
public interface DialogInput {

    String key();

    static TextDialogInput.Builder text(String key, Component label) {
        return new TextDialogInput.Builder(key, label);
    }

    static SingleOptionDialogInput.Builder singleOption(String key, Component label,
                                                        List<SingleOptionDialogInput.OptionEntry> entries) {
        return new SingleOptionDialogInput.Builder(key, label, entries);
    }
}
