/*
 * Forwards each plugin-channel register and unregister event to
 * ProbeService.observeAdvertisedChannel with the player and channel name. Both handlers run at
 * MONITOR priority, so they see each event after other listeners have acted on it.
 */
package fr.valrirex.clientmodgate.listener;

import fr.valrirex.clientmodgate.probe.ProbeService;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.event.player.PlayerUnregisterChannelEvent;

public final class ClientChannelObservationListener implements Listener {
    private final ProbeService probeService;

    public ClientChannelObservationListener(ProbeService probeService) {
        this.probeService = Objects.requireNonNull(probeService, "probeService");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRegister(PlayerRegisterChannelEvent event) {
        probeService.observeAdvertisedChannel(event.getPlayer(), event.getChannel());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onUnregister(PlayerUnregisterChannelEvent event) {
        // Unregistering uses the same call as registering, so the probe service gets no signal
        // from this listener about which of the two happened.
        probeService.observeAdvertisedChannel(event.getPlayer(), event.getChannel());
    }
}
