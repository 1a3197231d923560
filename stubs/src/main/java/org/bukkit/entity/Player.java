// Stand-in for the Paper/Bukkit server API (org.bukkit.entity.Player): called members only.
package org.bukkit.entity;

import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * One instance per connection. Adventure's sendMessage(Component), sendActionBar and showDialog
 * are no-op defaults in Audience: implementations override them.
 */
public interface Player extends HumanEntity, OfflinePlayer {

    @Override
    String getName();

    World getWorld();

    Location getLocation();

    /** Shows the player a fake block; the world is unchanged. */
    void sendBlockChange(Location location, BlockData data);

    /** Sends the block entity of the state to the player. */
    void sendBlockUpdate(Location location, TileState tileState);

    /** Disconnects the player (quit event fired); afterwards isOnline() is false. */
    void kick(@Nullable Component message, PlayerKickEvent.Cause cause);

    /** Channels the client registered. */
    Set<String> getListeningPluginChannels();

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);
}
