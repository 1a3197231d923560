// Stand-in for the Paper/Bukkit server API (org.bukkit.command.Command): called members only.
package org.bukkit.command;

import java.util.List;
import java.util.Objects;

public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    /** Runs the command; {@code commandLabel} is the name or alias the sender typed. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Completions for the last argument; empty when there are none. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);

    public String getName() {
        return name;
    }
}
