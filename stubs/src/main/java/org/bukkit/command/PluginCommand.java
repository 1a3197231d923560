// Stand-in for the Paper/Bukkit server API (org.bukkit.command.PluginCommand): called members only.
package org.bukkit.command;

import java.util.List;
import java.util.Objects;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/** A command declared in plugin.yml; the server creates it and the plug-in attaches its executor. */
public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private @Nullable CommandExecutor executor;
    private @Nullable TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = Objects.requireNonNull(owner, "owner");
    }

    /** Without an executor the command does nothing and reports false. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled() || executor == null) {
            return false;
        }
        return executor.onCommand(sender, this, commandLabel, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter source = completer != null ? completer
            : executor instanceof TabCompleter tab ? tab : null;
        List<String> result = source == null ? null : source.onTabComplete(sender, this, alias, args);
        return result == null ? List.of() : result;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(@Nullable CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(@Nullable TabCompleter completer) {
        this.completer = completer;
    }
}
