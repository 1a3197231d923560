// Stand-in for the Paper server API (io.papermc.paper.registry.data.dialog.input.TextDialogInput): called members only.
package io.papermc.paper.registry.data.dialog.input;

import java.util.Objects;
import net.kyori.adventure.text.Component;

public record TextDialogInput(String key, Component label, int width, String initial, int maxLength,
                              boolean labelVisible) implements DialogInput {

    public static final class Builder {

        private final String key;
        private final Component label;
        private int width = 200;
        private String initial = "";
        private int maxLength = 32;
        private boolean labelVisible = true;

        Builder(String key, Component label) {
            this.key = Objects.requireNonNull(key, "key");
            this.label = Objects.requireNonNull(label, "label");
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder initial(String initial) {
            this.initial = Objects.requireNonNull(initial, "initial");
            return this;
        }

        public Builder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public Builder labelVisible(boolean labelVisible) {
            this.labelVisible = labelVisible;
            return this;
        }

        public TextDialogInput build() {
            return new TextDialogInput(key, label, width, initial, maxLength, labelVisible);
        }
    }
}
