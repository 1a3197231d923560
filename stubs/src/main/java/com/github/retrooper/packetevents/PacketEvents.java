// Stand-in for PacketEvents (com.github.retrooper.packetevents): the static entry point.
package com.github.retrooper.packetevents;

/**
 * Holds the installed API. The host installs it with {@link #setAPI} before any plug-in loads;
 * until then {@link #getAPI} returns null.
 */
public final class PacketEvents {
    private static volatile PacketEventsAPI api;

    private PacketEvents() {
    }

    public static PacketEventsAPI getAPI() {
        return api;
    }

    public static void setAPI(PacketEventsAPI installed) {
        api = installed;
    }
}
