// Stand-in for the Paper/Bukkit server API (org.bukkit.event.player.PlayerEvent): called members only.
package org.bukkit.event.player;

import java.util.Objects;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {

    protected final Player player;

    protected PlayerEvent(Player who) {
        this.player = Objects.requireNonNull(who, "player");
    }

    public final Player getPlayer() {
        return player;
    }
}
