// Stand-in for PacketEvents (com.github.retrooper.packetevents): registers listeners and delivers events to them.
package com.github.retrooper.packetevents.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listeners are registered on the server thread and called on the network thread, hence the
 * copy-on-write list. Each event reaches every listener in registration order (every listener
 * here has the same priority), even once cancelled; a listener that throws is logged and the
 * others still run.
 */
public final class EventManager {
    private static final Logger LOGGER = Logger.getLogger("PacketEvents");

    private final List<PacketListenerCommon> listeners = new CopyOnWriteArrayList<>();

    public PacketListenerCommon registerListener(PacketListenerCommon listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
        return listener;
    }

    public void unregisterListener(PacketListenerCommon listener) {
        listeners.remove(listener);
    }

    public void callEvent(PacketReceiveEvent event) {
        deliver(listener -> listener.onPacketReceive(event));
    }

    public void callEvent(UserDisconnectEvent event) {
        deliver(listener -> listener.onUserDisconnect(event));
    }

    private void deliver(Consumer<PacketListenerCommon> call) {
        for (PacketListenerCommon listener : listeners) {
            try {
                call.accept(listener);
            } catch (RuntimeException exception) {
                LOGGER.log(Level.WARNING, "A packet listener failed: " + listener.getClass().getName(),
                        exception);
            }
        }
    }
}
