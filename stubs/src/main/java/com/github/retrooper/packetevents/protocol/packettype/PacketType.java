// Stand-in for PacketEvents (com.github.retrooper.packetevents): packet type constants, by phase and direction.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() {
    }

    public static final class Play {
        private Play() {
        }

        /**
         * Holds only two of PacketEvents' many client play types.
         */
        public enum Client implements PacketTypeCommon {
            UPDATE_SIGN,
            PLUGIN_MESSAGE
        }
    }

    public static final class Configuration {
        private Configuration() {
        }

        public enum Client implements PacketTypeCommon {
            PLUGIN_MESSAGE
        }
    }
}
