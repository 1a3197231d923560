package fr.valrirex.clientmodgate.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the plugin-message payloads the client check inspects. Payloads come straight from the
 * client and the probe service catches nothing, so bad input gives an empty result, never an
 * exception.
 */
public final class PacketDataDecoder {
    private PacketDataDecoder() {
    }

    /**
     * Reads a protocol string, as the brand channel carries it: the UTF-8 byte count as a VarInt
     * (7 bits a byte, low bits first, at most 5 bytes), then the bytes; anything after is ignored.
     * A longer string is cut to maxLength characters rather than dropped, so padding a brand
     * cannot hide it. A malformed VarInt or a length the payload does not hold gives "".
     */
    public static String minecraftString(byte[] payload, int maxLength) {
        if (payload == null) {
            return "";
        }
        int length = 0;
        int index = 0;
        while (true) {
            if (index >= payload.length || index == 5) {
                return "";
            }
            byte current = payload[index];
            length |= (current & 0x7F) << (7 * index);
            index++;
            if ((current & 0x80) == 0) {
                break;
            }
        }
        if (length < 0 || length > payload.length - index) {
            return "";
        }
        // Malformed UTF-8 decodes with replacement characters.
        String value = new String(payload, index, length, StandardCharsets.UTF_8);
        return value.length() > maxLength ? value.substring(0, Math.max(0, maxLength)) : value;
    }

    /**
     * Splits a register payload: channel names separated by NUL bytes, with no length prefix; the
     * trailing NUL is optional and empty names are skipped.
     */
    public static List<String> registeredChannels(byte[] payload) {
        if (payload == null) {
            return List.of();
        }
        List<String> channels = new ArrayList<>();
        int start = 0;
        for (int index = 0; index <= payload.length; index++) {
            if (index == payload.length || payload[index] == 0) {
                if (index > start) {
                    channels.add(new String(payload, start, index - start, StandardCharsets.UTF_8));
                }
                start = index + 1;
            }
        }
        return List.copyOf(channels);
    }
}
