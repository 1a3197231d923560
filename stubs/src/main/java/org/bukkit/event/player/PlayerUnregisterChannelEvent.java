// Stand-in for the Paper/Bukkit server API (org.bukkit.event.player.PlayerUnregisterChannelEvent): called members only.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired for each channel the client unregisters. */
public class PlayerUnregisterChannelEvent extends PlayerChannelEvent {

    public PlayerUnregisterChannelEvent(Player player, String channel) {
        super(player, channel);
    }
}
