// Stand-in for the Paper/Bukkit server API (org.bukkit.command.TabCompleter): called members only.
package org.bukkit.command;

import java.util.List;
import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface TabCompleter {

    @Nullable List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
