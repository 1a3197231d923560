// Stand-in for the Paper/Bukkit server API (org.bukkit.command.CommandExecutor): called members only.
package org.bukkit.command;

@FunctionalInterface
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
