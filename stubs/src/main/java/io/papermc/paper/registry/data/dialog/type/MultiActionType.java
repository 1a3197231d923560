// Stand-in for the Paper server API (io.papermc.paper.registry.data.dialog.type.MultiActionType): called members only.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.List;

/** A dialog whose buttons are laid out in columns. */
public record MultiActionType(List<ActionButton> actions) implements DialogType {

    /** The number of columns changes only how a client lays the buttons out. */
    public static final class Builder {

        private final List<ActionButton> actions;

        Builder(List<ActionButton> actions) {
            this.actions = List.copyOf(actions);
        }

        public Builder columns(int columns) {
            return this;
        }

        public MultiActionType build() {
            return new MultiActionType(actions);
        }
    }
}
