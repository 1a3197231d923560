// Stand-in for the Paper server API (io.papermc.paper.registry.data.dialog.input.TextDialogInput): called members only.
package io.papermc.paper.registry.data.dialog.input;

import java.util.Objects;
import net.kyori.adventure.text.Component;

public record TextDialogInput(String key, Component label, String initial) implements DialogInput {

    /** The width, length limit and label visibility change only how a client draws the field. */
    public static final class Builder {

        private final String key;
        private final Component label;
        private String initial = "";

        Builder(String key, Component label) {
            this.key = Objects.requireNonNull(key, "key");
            this.label = Objects.requireNonNull(label, "label");
        }

        public Builder width(int width) {
            return this;
        }

        public Builder initial(String initial) {
            this.initial = Objects.requireNonNull(initial, "initial");
            return this;
        }

        public Builder maxLength(int maxLength) {
            return this;
        }

        public Builder labelVisible(boolean labelVisible) {
            return this;
        }

        public TextDialogInput build() {
            return new TextDialogInput(key, label, initial);
        }
    }
}
