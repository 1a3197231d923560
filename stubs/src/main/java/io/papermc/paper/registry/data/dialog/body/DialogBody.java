// Stand-in for the Paper server API (io.papermc.paper.registry.data.dialog.body.DialogBody): called members only.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface DialogBody {

    static PlainMessageDialogBody plainMessage(Component contents) {
        return new PlainMessageDialogBody(contents);
    }
}
