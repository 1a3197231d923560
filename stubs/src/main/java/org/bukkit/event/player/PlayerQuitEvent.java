// Stand-in for the Paper/Bukkit server API (org.bukkit.event.player.PlayerQuitEvent): called members only.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired when the player leaves, kicked or not. */
public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player who) {
        super(who);
    }
}
