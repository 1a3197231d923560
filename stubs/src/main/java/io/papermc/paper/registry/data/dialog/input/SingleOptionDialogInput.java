// Stand-in for the Paper server API (io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput): called members only.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.Nullable;

public record SingleOptionDialogInput(String key, Component label, List<OptionEntry> entries) implements DialogInput {

    /** One choice; its id is the value submitted when it is selected. */
    public record OptionEntry(String id, @Nullable Component display, boolean initial) {

        public static OptionEntry create(String id, @Nullable Component display, boolean initial) {
            return new OptionEntry(Objects.requireNonNull(id, "id"), display, initial);
        }
    }

    /** The width and label visibility change only how a client draws the field. */
    public static final class Builder {

        private final String key;
        private final Component label;
        private final List<OptionEntry> entries;

        Builder(String key, Component label, List<OptionEntry> entries) {
            this.key = Objects.requireNonNull(key, "key");
            this.label = Objects.requireNonNull(label, "label");
            this.entries = List.copyOf(entries);
        }

        public Builder width(int width) {
            return this;
        }

        public Builder labelVisible(boolean labelVisible) {
            return this;
        }

        public SingleOptionDialogInput build() {
            return new SingleOptionDialogInput(key, label, entries);
        }
    }
}
