// Stand-in for the Paper/Bukkit server API (org.bukkit.command.ConsoleCommandSender): called members only.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
