// Stand-in for the Paper server API (io.papermc.paper.registry.data.dialog.ActionButton): called members only.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike Paper's ActionButton, there are no tooltip() or width() accessors, and only the label and
 * action are kept.
 */
public record ActionButton(Component label, @Nullable DialogAction action) {

    public static Builder builder(Component label) {
        return new Builder(label);
    }

    /** The tooltip and width change only how a client draws the button. */
    public static final class Builder {

        private final Component label;
        private @Nullable DialogAction action;

        private Builder(Component label) {
            this.label = Objects.requireNonNull(label, "label");
        }

        public Builder tooltip(@Nullable Component tooltip) {
            return this;
        }

        public Builder width(int width) {
            return this;
        }

        public Builder action(@Nullable DialogAction action) {
            this.action = action;
            return this;
        }

        public ActionButton build() {
            return new ActionButton(label, action);
        }
    }
}
