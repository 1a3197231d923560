// Stand-in for the Paper server API (io.papermc.paper.registry.data.dialog.DialogBase): called members only.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.Nullable;

public record DialogBase(Component title, @Nullable Component externalTitle, boolean canCloseWithEscape,
                         boolean pause, DialogAfterAction afterAction, List<DialogBody> body,
                         List<DialogInput> inputs) {

    public static Builder builder(Component title) {
        return new Builder(title);
    }

    public enum DialogAfterAction {
        CLOSE,
        NONE,
        WAIT_FOR_RESPONSE
    }

    public static final class Builder {

        private final Component title;
        private @Nullable Component externalTitle;
        private boolean canCloseWithEscape = true;
        private boolean pause = true;
        private DialogAfterAction afterAction = DialogAfterAction.CLOSE;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = Objects.requireNonNull(title, "title");
        }

        public Builder externalTitle(@Nullable Component externalTitle) {
            this.externalTitle = externalTitle;
            return this;
        }

        public Builder canCloseWithEscape(boolean canCloseWithEscape) {
            this.canCloseWithEscape = canCloseWithEscape;
            return this;
        }

        public Builder pause(boolean pause) {
            this.pause = pause;
            return this;
        }

        public Builder afterAction(DialogAfterAction afterAction) {
            this.afterAction = Objects.requireNonNull(afterAction, "afterAction");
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
            return new DialogBase(title, externalTitle, canCloseWithEscape, pause, afterAction, body, inputs);
        }
    }
}
