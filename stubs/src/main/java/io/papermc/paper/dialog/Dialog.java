// Stand-in for the Paper server API (io.papermc.paper.dialog.Dialog): called members only.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.Objects;
import java.util.function.Consumer;
import net.kyori.adventure.dialog.DialogLike;

/** A dialog as built: its base (title, body, inputs) and its type (the action buttons). */
public interface Dialog extends DialogLike {

    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        SimpleDialog dialog = new SimpleDialog();
        value.accept(() -> dialog);
        Objects.requireNonNull(dialog.base(), "dialog base");
        Objects.requireNonNull(dialog.type(), "dialog type");
        return dialog;
    }

    DialogBase base();

    DialogType type();
}
