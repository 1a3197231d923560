// Stand-in for the Paper/Bukkit server API (org.bukkit.event.player.PlayerRegisterChannelEvent): called members only.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired for each channel the client registers. */
public class PlayerRegisterChannelEvent extends PlayerChannelEvent {

    public PlayerRegisterChannelEvent(Player player, String channel) {
        super(player, channel);
    }
}
