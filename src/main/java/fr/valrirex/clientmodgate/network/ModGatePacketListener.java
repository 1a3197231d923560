package fr.valrirex.clientmodgate.network;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.UserDisconnectEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUpdateSign;

import fr.valrirex.clientmodgate.ClientModGatePlugin;
import fr.valrirex.clientmodgate.probe.ProbeService;

import java.util.Objects;

import org.bukkit.entity.Player;

/**
 * Hands the client's packets to the probe service. It runs on the network threads, so it calls no
 * Bukkit API itself; the probe service moves its work to the server thread.
 */
public final class ModGatePacketListener extends PacketListenerAbstract {
    private final ClientModGatePlugin plugin;
    private final ProbeService probeService;

    public ModGatePacketListener(ClientModGatePlugin plugin, ProbeService probeService) {
        super(PacketListenerPriority.NORMAL);
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.probeService = Objects.requireNonNull(probeService, "probeService");
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        try {
            if (event.getPacketType() == PacketType.Play.Client.UPDATE_SIGN) {
                WrapperPlayClientUpdateSign sign = new WrapperPlayClientUpdateSign(event);
                // Only the answer to an active check is consumed: its sign exists on the client
                // alone. Any other sign update goes on to the server.
                if (probeService.claimSignResponse(event.getUser(), sign.getBlockPosition(),
                        sign.isFrontText(), sign.getTextLines())) {
                    event.setCancelled(true);
                }
            } else if (event.getPacketType() == PacketType.Play.Client.PLUGIN_MESSAGE) {
                // Plugin messages are only read, never cancelled: the server's own channel
                // registration, which the join check reads, still needs them.
                WrapperPlayClientPluginMessage message = new WrapperPlayClientPluginMessage(event);
                Object player = event.getPlayer();
                probeService.inspectPluginMessage(event.getUser(), player instanceof Player online ? online : null,
                        message.getChannelName(), message.getData());
            } else if (event.getPacketType() == PacketType.Configuration.Client.PLUGIN_MESSAGE) {
                // The configuration phase comes before the join, so there is no player yet.
                WrapperConfigClientPluginMessage message = new WrapperConfigClientPluginMessage(event);
                probeService.inspectPluginMessage(event.getUser(), null, message.getChannelName(),
                        message.getData());
            }
        } catch (RuntimeException exception) {
            // A malformed packet only leaves the check without it; logging it loudly would let a
            // client flood the log.
            plugin.getLogger().fine("Ignored a malformed client packet: " + exception.getMessage());
        }
    }

    @Override
    public void onUserDisconnect(UserDisconnectEvent event) {
        probeService.handleNetworkDisconnect(event.getUser());
    }
}
