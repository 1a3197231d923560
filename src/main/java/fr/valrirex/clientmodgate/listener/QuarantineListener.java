package fr.valrirex.clientmodgate.listener;

import fr.valrirex.clientmodgate.probe.ProbeService;
import fr.valrirex.clientmodgate.quarantine.QuarantineService;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Starts the client check when a player joins and ends it when the player leaves.
 */
public final class QuarantineListener implements Listener {
    private final ProbeService probeService;
    private final QuarantineService quarantineService;

    public QuarantineListener(ProbeService probeService, QuarantineService quarantineService) {
        this.probeService = Objects.requireNonNull(probeService, "probeService");
        this.quarantineService = Objects.requireNonNull(quarantineService, "quarantineService");
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        probeService.handleJoin(event.getPlayer());
    }

    /**
     * The probe service releases its own hold; any hold left is dropped without restoring
     * visibility, since the player is leaving.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        probeService.handleQuit(event.getPlayer());
        quarantineService.remove(event.getPlayer());
    }
}
