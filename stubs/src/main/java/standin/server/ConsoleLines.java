// Stand-in for the Paper server console: the lines a person (or a test) types to drive the server.
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;

/** Parses and runs one console line; what happens is printed through the server's output. */
final class ConsoleLines {

    private static final List<String> HELP = List.of(
            "cmg <args> | mod <args>          run the command as the console",
            "join <name> [op] [perms=a,b] [brand=fabric] [channels=ns:path,...] [keys=key.one,...] [silent]",
            "as <name> <command line>         the player runs a command (e.g. as alice mod)",
            "tab <name|console> <partial>     completions (e.g. tab alice cmg sc)",
            "click <name> <slot>              click a slot of the player's open screen",
            "dialog <name> <field=value>...   answer the dialog the player was shown",
            "quit <name>                      the player leaves",
            "wait <ticks>                     let the server run (20 ticks a second)",
            "stop                             stop the server");

    private final StandInServer server;

    ConsoleLines(final StandInServer server) {
        this.server = Objects.requireNonNull(server, "server");
    }

    void run(final String line) {
        final String text = Objects.requireNonNullElse(line, "").strip();
        // Blank lines and # comments let a person pipe a commented script in.
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        if (server.isStopped()) {
            say("The server has stopped");
            return;
        }
        try {
            runChecked(line, text);
        } catch (final RuntimeException failure) {
            server.log().log(java.util.logging.Level.SEVERE, "The console line failed: " + text, failure);
        }
    }

    private void runChecked(final String line, final String text) {
        final String[] words = text.split("\\s+");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "help" -> HELP.forEach(this::say);
            case "join" -> join(words);
            case "as" -> withPlayer(words, 3, player -> server.dispatch(player, rest(text, 2)));
            case "tab" -> tab(line, words);
            case "click" -> withPlayer(words, 3, player -> click(player, words[2]));
            case "dialog" -> dialog(words);
            case "quit" -> withPlayer(words, 2, server::quit);
            case "wait" -> server.waitTicks(number(words, 1));
            case "stop" -> server.stop();
            default -> {
                // A first word that server.command does not resolve is reported as an unknown line
                // and never reaches the server, unlike Paper's console, which hands every line to
                // its command dispatcher and answers unknown commands itself.
                if (server.command(words[0]) == null) {
                    say("Unknown line: " + text + " (type help)");
                } else {
                    onServerThread(() -> server.dispatch(server.getConsoleSender(), text));
                }
            }
        }
    }

    private void join(final String[] words) {
        if (words.length < 2) {
            say("Usage: " + HELP.get(1));
            return;
        }
        boolean op = false;
        boolean silent = false;
        String brand = "vanilla";
        Set<String> permissions = Set.of();
        List<String> channels = List.of();
        Set<String> keys = Set.of();
        for (final String option : Arrays.copyOfRange(words, 2, words.length)) {
            final String value = option.substring(option.indexOf('=') + 1);
            final List<String> list = value.isEmpty() ? List.of() : List.of(value.split(","));
            switch (option.contains("=") ? option.substring(0, option.indexOf('=')).toLowerCase(Locale.ROOT) : option) {
                case "op" -> op = true;
                case "silent" -> silent = true;
                case "perms" -> permissions = new LinkedHashSet<>(list);
                case "brand" -> brand = value;
                case "channels" -> channels = list;
                case "keys" -> keys = new LinkedHashSet<>(list);
                default -> {
                    say("Unknown join option: " + option);
                    return;
                }
            }
        }
        server.join(words[1], op, permissions, brand, channels, keys, silent);
    }

    private void tab(final String line, final String[] words) {
        if (words.length < 3) {
            say("Usage: " + HELP.get(3));
            return;
        }
        // The partial keeps its trailing space: "cmg " asks for the first argument.
        final String partial = line.stripLeading().split("\\s+", 3)[2];
        final boolean console = words[1].equalsIgnoreCase("console");
        final CommandSender sender = console ? server.getConsoleSender() : player(words[1]);
        if (sender == null) {
            return;
        }
        final String who = (console ? "console" : sender.getName()) + " tab";
        onServerThread(() -> {
            final String command = partial.startsWith("/") ? partial.substring(1) : partial;
            final List<String> completions;
            if (!command.contains(" ")) {
                completions = server.commandLabels().stream().filter(label -> label.startsWith(command.toLowerCase(Locale.ROOT)))
                        .toList();
            } else {
                final String[] parts = command.split(" ", -1);
                final PluginCommand target = server.command(parts[0]);
                completions = target == null ? List.of()
                        : target.tabComplete(sender, parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length));
            }
            server.output().print(who, completions.isEmpty() ? "(none)" : String.join(", ", completions));
        });
    }

    /** A click on a slot of the open screen; a click the plug-in does not cancel takes the item. */
    private void click(final StandInPlayer player, final String slotText) {
        final int slot;
        try {
            slot = Integer.parseInt(slotText);
        } catch (final NumberFormatException notNumber) {
            say("Not a slot number: " + slotText);
            return;
        }
        if (!player.hasOpenInventory()) {
            say(player.getName() + " has no open screen");
            return;
        }
        final InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), slot);
        server.getPluginManager().callEvent(event);
        final Inventory top = event.getView().getTopInventory();
        // An uncancelled click empties the slot and reports the item as taken, whereas in the game
        // such a click moves the item onto the cursor.
        if (!event.isCancelled() && slot >= 0 && slot < top.getSize() && top.getItem(slot) != null) {
            final ItemStack taken = top.getItem(slot);
            top.setItem(slot, null);
            server.output().print(player.getName(), "took " + StandInInventory.describe(taken));
        }
    }

    /** Submits the shown dialog with its first action button; fields not given keep their initial value. */
    private void dialog(final String[] words) {
        final StandInPlayer player = words.length < 2 ? null : player(words[1]);
        if (player == null) {
            return;
        }
        final Dialog dialog = player.takeDialog();
        if (dialog == null) {
            say(player.getName() + " has no open dialog");
            return;
        }
        final Map<String, String> values = new LinkedHashMap<>();
        // Only text and single-option inputs get values, so boolean and number-range inputs are
        // left out of the answer, whereas the game client sends a value for every input.
        for (final DialogInput input : dialog.base().inputs()) {
            if (input instanceof TextDialogInput text) {
                values.put(text.key(), text.initial());
            } else if (input instanceof SingleOptionDialogInput options && !options.entries().isEmpty()) {
                values.put(options.key(), options.entries().stream().filter(SingleOptionDialogInput.OptionEntry::initial)
                        .findFirst().orElse(options.entries().getFirst()).id());
            }
        }
        // A word without "=" continues the previous value, so text fields may hold spaces.
        String field = null;
        final List<String> unknown = new ArrayList<>();
        for (final String word : Arrays.copyOfRange(words, 2, words.length)) {
            if (word.contains("=")) {
                field = word.substring(0, word.indexOf('='));
                if (!values.containsKey(field)) {
                    unknown.add(field);
                }
                values.put(field, word.substring(word.indexOf('=') + 1));
            } else if (field != null) {
                values.put(field, values.get(field) + " " + word);
            }
        }
        if (!unknown.isEmpty()) {
            say("The dialog has no field " + String.join(", ", unknown));
        }
        // Only the first button with a custom click action is pressed, while a player in the game
        // could pick any button; a dialog of any type other than multi-action gets no button, so
        // nothing is sent to the plug-in.
        final ActionButton button = dialog.type() instanceof MultiActionType multi ? multi.actions().stream()
                .filter(action -> action.action() instanceof DialogAction.CustomClickAction).findFirst().orElse(null) : null;
        server.output().print(player.getName() + " dialog", "sent " + values.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining(" ")));
        if (button != null) {
            // As from the network: the plug-in hands the answer to the server thread itself.
            ((DialogAction.CustomClickAction) button.action()).callback().accept(values::get, player);
        }
    }

    private void withPlayer(final String[] words, final int minimumWords, final java.util.function.Consumer<StandInPlayer> action) {
        if (words.length < minimumWords) {
            say("Missing arguments (type help)");
            return;
        }
        final StandInPlayer player = player(words[1]);
        if (player != null) {
            onServerThread(() -> action.accept(player));
        }
    }

    private StandInPlayer player(final String name) {
        final StandInPlayer player = (StandInPlayer) server.getPlayerExact(name);
        if (player == null) {
            say("No player named " + name + " is online");
        }
        return player;
    }

    private void onServerThread(final Runnable work) {
        server.scheduler().callOnServerThread(() -> {
            work.run();
            return null;
        });
    }

    private long number(final String[] words, final int index) {
        try {
            return Long.parseLong(words[index]);
        } catch (final RuntimeException invalid) {
            say("Usage: " + HELP.get(7));
            return 0;
        }
    }

    /** The line after its first {@code words} words. */
    private static String rest(final String line, final int words) {
        final String[] parts = line.split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private void say(final String text) {
        server.output().print("console", text);
    }
}
