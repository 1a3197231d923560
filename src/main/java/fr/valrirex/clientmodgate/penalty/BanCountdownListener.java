package fr.valrirex.clientmodgate.penalty;

import fr.valrirex.clientmodgate.gui.SmallCapsText;
import fr.valrirex.clientmodgate.i18n.LanguageService;
import fr.valrirex.clientmodgate.i18n.TextCatalog;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

/**
 * Replaces the server's ban screen for a player refused by a ClientModGate ban with the localized
 * login message and the time left, which shrinks with every attempt. Other bans keep the server's
 * own message.
 */
public final class BanCountdownListener implements Listener {
    private final LanguageService languageService;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public BanCountdownListener(LanguageService languageService) {
        this.languageService = Objects.requireNonNull(languageService, "languageService");
    }

    @EventHandler
    public void onBannedLogin(PlayerLoginEvent event) {
        if (event.getResult() != PlayerLoginEvent.Result.KICK_BANNED) {
            return;
        }
        SanctionService.findActiveBan(event.getPlayer().getUniqueId()).ifPresent(ban -> {
            // The localized text is MiniMessage markup; the time placeholder holds plain units.
            String message = ban.permanent()
                    ? languageService.text(TextCatalog.Key.BAN_LOGIN_PERMANENT)
                    : languageService.text(TextCatalog.Key.BAN_LOGIN_REMAINING, Map.of("time",
                    BanTimeFormatter.remaining(Duration.between(Instant.now(), ban.expiration()),
                            languageService.language())));
            event.kickMessage(SmallCapsText.render(miniMessage.deserialize(message)));
        });
    }
}
