/*
 * Tells administrators on join which installed plugins ProtocolCompatibilityDetector flags. The
 * flagged names are computed once, in the constructor, from the plugin manager's current plugin
 * list. Each join is then checked against that fixed list, the admin permission and a per-UUID
 * RuntimeAdminWarningTracker owned by this listener instance. The warning text comes from
 * LanguageService as MiniMessage markup and is rendered in small caps before sending.
 */
package fr.valrirex.clientmodgate.listener;

import fr.valrirex.clientmodgate.compat.ProtocolCompatibilityDetector;
import fr.valrirex.clientmodgate.compat.RuntimeAdminWarningTracker;
import fr.valrirex.clientmodgate.gui.SmallCapsText;
import fr.valrirex.clientmodgate.i18n.LanguageService;
import fr.valrirex.clientmodgate.i18n.TextCatalog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Warns administrators on join, once each, when incompatible protocol plugins are detected. */
public final class ProtocolCompatibilityWarningListener implements Listener {
    private static final String ADMIN_PERMISSION = "clientmodgate.admin";

    private final LanguageService languageService;
    private final List<String> detectedPlugins;
    private final RuntimeAdminWarningTracker warningTracker = new RuntimeAdminWarningTracker();
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public ProtocolCompatibilityWarningListener(PluginManager pluginManager, LanguageService languageService) {
        Objects.requireNonNull(pluginManager, "pluginManager");
        this.languageService = Objects.requireNonNull(languageService, "languageService");
        // The plugin names are captured only here, so a plugin enabled after this listener is
        // built never appears in the warning.
        this.detectedPlugins = ProtocolCompatibilityDetector.detect(
                Arrays.stream(pluginManager.getPlugins()).map(Plugin::getName).toList());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdministratorJoin(PlayerJoinEvent event) {
        // With nothing detected, returning early skips the permission check and tracker state
        // entirely.
        if (detectedPlugins.isEmpty()) {
            return;
        }
        Player player = event.getPlayer();
        // Because of the short-circuit, claim is only reached for players with the admin
        // permission, so non-admins never consume tracker entries; a failed claim means this UUID
        // was already handled.
        if (!player.hasPermission(ADMIN_PERMISSION) || !warningTracker.claim(player.getUniqueId())) {
            return;
        }
        // The detected names fill the plugins placeholder joined by comma and space, so a list of
        // two names becomes "first, second".
        String message = languageService.text(TextCatalog.Key.COMPATIBILITY_PROTOCOL_WARNING,
                Map.of("plugins", String.join(", ", detectedPlugins)));
        // The localized string is parsed as MiniMessage markup first, then passed through
        // SmallCapsText.render.
        player.sendMessage(SmallCapsText.render(miniMessage.deserialize(message)));
    }
}
