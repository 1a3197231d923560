// Stand-in for the Paper/Bukkit server API (org.bukkit.Server): called members only.
package org.bukkit;

import io.papermc.paper.ban.BanListType;
import java.io.File;
import java.util.Collection;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.Nullable;

/** The running server; implemented by the stand-in server and installed with {@link Bukkit#setServer}. */
public interface Server {

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    /** True only on the server (tick) thread. */
    boolean isPrimaryThread();

    ConsoleCommandSender getConsoleSender();

    /** Sends the message to every online player and the console; returns the number of recipients. */
    int broadcast(Component message);

    @Nullable World getWorld(UUID uid);

    /** Only {@link BanListType#PROFILE} exists here; the result is the server's ProfileBanList. */
    <B extends BanList<E>, E> B getBanList(BanListType<B> type);

    PlayerProfile createPlayerProfile(@Nullable UUID uniqueId, @Nullable String name);

    /** Never null; a player never seen gives an offline player whose name may be null. */
    OfflinePlayer getOfflinePlayer(UUID uniqueId);

    @Nullable org.bukkit.entity.Player getPlayer(UUID uniqueId);

    /** Online player with exactly this name, ignoring case. */
    @Nullable Player getPlayerExact(String name);

    /** The inventory's getHolder(false) must return this very holder. */
    Inventory createInventory(@Nullable InventoryHolder owner, int size, Component title);

    File getWorldContainer();
}
