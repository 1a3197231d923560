// Stand-in for the Paper server API (io.papermc.paper.registry.data.dialog.DialogBase): called members only.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.Nullable;

/** What the console shows of a dialog: its title, body and inputs. */
public record DialogBase(Component title, List<DialogBody> body, List<DialogInput> inputs) {

    public static Builder builder(Component title) {
        return new Builder(title);
    }

    public enum DialogAfterAction {
        CLOSE
    }

    /** The external title, escape, pause and after-action settings change only how a client draws the dialog. */
    public static final class Builder {

        private final Component title;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = Objects.requireNonNull(title, "title");
        }

        public Builder externalTitle(@Nullable Component externalTitle) {
            return this;
        }

        public Builder canCloseWithEscape(boolean canCloseWithEscape) {
            return this;
        }

        public Builder pause(boolean pause) {
            return this;
        }

        public Builder afterAction(DialogAfterAction afterAction) {
            Objects.requireNonNull(afterAction, "afterAction");
            return this;
        }

        public Builder body(List<? extends DialogBody> body) {
            this.body = List.copyOf(body);
            return this;
        }

        public Builder inputs(List<? extends DialogInput> inputs) {
            this.inputs = List.copyOf(inputs);
            return this;
        }

        public DialogBase build() {
            return new DialogBase(title, body, inputs);
        }
    }
}
