// Stand-in for the Paper server API (io.papermc.paper.dialog.Dialog): the dialog Dialog.create builds.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.Objects;

/** The builder handed to Dialog.create, which returns it once filled in. */
final class SimpleDialog implements Dialog, DialogRegistryEntry.Builder {

    private DialogBase base;
    private DialogType type;

    @Override
    public DialogBase base() {
        return base;
    }

    @Override
    public DialogType type() {
        return type;
    }

    @Override
    public DialogRegistryEntry.Builder base(DialogBase base) {
        this.base = Objects.requireNonNull(base, "base");
        return this;
    }

    @Override
    public DialogRegistryEntry.Builder type(DialogType type) {
        this.type = Objects.requireNonNull(type, "type");
        return this;
    }
}
