// Stand-in for the Paper/Bukkit server API (org.bukkit.event.player.PlayerJoinEvent): called members only.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired once the player is online. */
public class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(Player playerJoined) {
        super(playerJoined);
    }
}
