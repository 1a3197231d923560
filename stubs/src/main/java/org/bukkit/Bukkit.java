// Stand-in for the Paper/Bukkit server API (org.bukkit.Bukkit): called members only.
package org.bukkit;

import io.papermc.paper.ban.BanListType;
import java.util.Collection;
import java.util.Objects;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.Nullable;

/** Static front of the installed {@link Server}. */
public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Installed by the server before any plug-in is loaded; null uninstalls it (tests). */
    public static void setServer(@Nullable Server newServer) {
        // Overwrites any server already installed, while Bukkit itself refuses a second setServer
        // call with UnsupportedOperationException.
        server = newServer;
    }

    private static Server server() {
        // Fails with a named NullPointerException when nothing is installed.
        return Objects.requireNonNull(server, "no server installed");
    }

    public static BukkitScheduler getScheduler() {
        return server().getScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server().getOnlinePlayers();
    }

    public static boolean isPrimaryThread() {
        return server().isPrimaryThread();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server().getConsoleSender();
    }

    public static int broadcast(Component message) {
        return server().broadcast(message);
    }

    public static @Nullable World getWorld(UUID uid) {
        return server().getWorld(uid);
    }

    public static <B extends BanList<E>, E> B getBanList(BanListType<B> type) {
        return server().getBanList(type);
    }

    public static PlayerProfile createPlayerProfile(@Nullable UUID uniqueId, @Nullable String name) {
        return server().createPlayerProfile(uniqueId, name);
    }

    public static PlayerProfile createPlayerProfile(UUID uniqueId) {
        // Forwards a null name, since this Server has only the two-argument createPlayerProfile.
        return server().createPlayerProfile(uniqueId, null);
    }

    public static OfflinePlayer getOfflinePlayer(UUID uniqueId) {
        return server().getOfflinePlayer(uniqueId);
    }

    public static @Nullable Player getPlayer(UUID uniqueId) {
        return server().getPlayer(uniqueId);
    }

    public static @Nullable Player getPlayerExact(String name) {
        return server().getPlayerExact(name);
    }

    public static Inventory createInventory(@Nullable InventoryHolder owner, int size, Component title) {
        return server().createInventory(owner, size, title);
    }
}
