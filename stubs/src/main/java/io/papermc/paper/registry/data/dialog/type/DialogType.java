// Stand-in for the Paper server API (io.papermc.paper.registry.data.dialog.type.DialogType): called members only.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.List;

public interface DialogType {

    static MultiActionType.Builder multiAction(List<ActionButton> actions) {
        return new MultiActionType.Builder(actions);
    }
}
