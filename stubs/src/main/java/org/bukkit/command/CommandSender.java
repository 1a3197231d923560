// Stand-in for the Paper/Bukkit server API (org.bukkit.command.CommandSender): called members only.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Messages go through Adventure's Audience methods, which implementations override. */
public interface CommandSender extends Audience {

    String getName();

    boolean hasPermission(String name);
}
