// Stand-in for the Paper/Bukkit server API (org.bukkit.command.Command): called members only.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class Command {

    private final String name;
    private String label;
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) {
        this.name = Objects.requireNonNull(name, "name");
        this.label = name;
    }

    /** Runs the command; {@code commandLabel} is the name or alias the sender typed. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Completions for the last argument; empty when there are none. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = Objects.requireNonNull(label, "label");
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }
}
