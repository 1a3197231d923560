// Stand-in for the Paper/Bukkit server API (org.bukkit.event.player.PlayerChannelEvent): called members only.
package org.bukkit.event.player;

import java.util.Objects;
import org.bukkit.entity.Player;

public abstract class PlayerChannelEvent extends PlayerEvent {

    private final String channel;

    protected PlayerChannelEvent(Player player, String channel) {
        super(player);
        this.channel = Objects.requireNonNull(channel, "channel");
    }

    public final String getChannel() {
        return channel;
    }
}
