// Stand-in for the Paper/Bukkit server API (org.bukkit.event.player.PlayerLoginEvent): called members only.
package org.bukkit.event.player;

import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

/**
 * Fired before the player joins. The server sets KICK_BANNED with its own message for a banned
 * profile, which handlers may replace; a login that is not ALLOWED is refused with kickMessage().
 */
public class PlayerLoginEvent extends PlayerEvent {

    public enum Result {
        ALLOWED,
        KICK_BANNED
    }

    private final Result result;
    private Component message;

    public PlayerLoginEvent(Player player) {
        this(player, Result.ALLOWED, Component.empty());
    }

    public PlayerLoginEvent(Player player, Result result, Component message) {
        super(player);
        this.result = Objects.requireNonNull(result, "result");
        this.message = Objects.requireNonNull(message, "message");
    }

    public Result getResult() {
        return result;
    }

    public Component kickMessage() {
        return message;
    }

    public void kickMessage(Component message) {
        this.message = Objects.requireNonNull(message, "message");
    }
}
