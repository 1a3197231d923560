package fr.valrirex.clientmodgate.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class PacketDataDecoderTest {

    @Test
    void brandIsReadAfterItsVarIntLength() {
        String brand = "fabric-é".repeat(20);
        byte[] text = brand.getBytes(StandardCharsets.UTF_8);
        // 180 bytes need a two-byte VarInt; the trailing byte is not part of the string.
        byte[] payload = new byte[text.length + 3];
        payload[0] = (byte) ((text.length & 0x7F) | 0x80);
        payload[1] = (byte) (text.length >>> 7);
        System.arraycopy(text, 0, payload, 2, text.length);
        payload[payload.length - 1] = 42;

        assertEquals(brand, PacketDataDecoder.minecraftString(payload, 256));
        assertEquals(brand.substring(0, 10), PacketDataDecoder.minecraftString(payload, 10));
    }

    @Test
    void malformedStringsGiveAnEmptyBrand() {
        assertEquals("", PacketDataDecoder.minecraftString(null, 256));
        assertEquals("", PacketDataDecoder.minecraftString(new byte[0], 256));
        // The length runs past the payload, the VarInt is cut short, or it is longer than 5 bytes.
        assertEquals("", PacketDataDecoder.minecraftString(new byte[] {5, 'a', 'b'}, 256));
        assertEquals("", PacketDataDecoder.minecraftString(new byte[] {(byte) 0x80}, 256));
        assertEquals("", PacketDataDecoder.minecraftString(new byte[] {(byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x01}, 256));
        // A negative length (the fifth byte sets the sign bit).
        assertEquals("", PacketDataDecoder.minecraftString(new byte[] {(byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, 0x0F, 'a'}, 256));
    }

    @Test
    void registeredChannelsAreSplitOnNul() {
        byte[] payload = "fabric:registry/sync\0\0deforce:noclip\0".getBytes(StandardCharsets.UTF_8);

        assertEquals(List.of("fabric:registry/sync", "deforce:noclip"),
                PacketDataDecoder.registeredChannels(payload));
        assertEquals(List.of(), PacketDataDecoder.registeredChannels(null));
    }
}
