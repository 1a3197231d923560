// Stand-in for the Paper/Bukkit server API (org.bukkit.event.player.PlayerKickEvent): called members only.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class PlayerKickEvent extends PlayerEvent {

    /**
     * Only PLUGIN exists in this stub; Paper's Cause lists many more kick causes.
     */
    public enum Cause {
        PLUGIN
    }

    private final @Nullable Component reason;

    public PlayerKickEvent(Player playerKicked, @Nullable Component reason) {
        super(playerKicked);
        this.reason = reason;
    }

    public @Nullable Component reason() {
        return reason;
    }
}
