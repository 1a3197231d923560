// Stand-in for the Paper server API (io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody): called members only.
package io.papermc.paper.registry.data.dialog.body;

import java.util.Objects;
import net.kyori.adventure.text.Component;

public record PlainMessageDialogBody(Component contents) implements DialogBody {

    public PlainMessageDialogBody {
        Objects.requireNonNull(contents, "contents");
    }
}
