/*
 * Tests three packet-level checks by sending an instant burst of client packets and reading the
 * log after one server tick. The bursts are client tick ends for the timer, arm swings for clicks,
 * and a rotation with an out-of-range pitch.
 */
package alnoria.bedrockguard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PacketTest {

    @Test
    void timerFlagsTicksFasterThanTwentyASecond() throws Exception {
        try (Harness h = new Harness()) {
            Player steve = h.bedrock("Steve");
            // Fifteen tick ends with no time between them run far ahead of twenty a second.
            h.send(steve, PacketType.Play.Client.CLIENT_TICK_END, 15);
            h.ticks(1);
            assertTrue(h.logged("Steve failed Timer (VL 1.0) "));
        }
    }

    @Test
    void autoClickerFlagsSwingsAboveMaxCps() throws Exception {
        try (Harness h = new Harness()) {
            Player steve = h.bedrock("Steve");
            h.send(steve, PacketType.Play.Client.ANIMATION, 21);
            h.ticks(1);
            assertTrue(h.logged("Steve failed AutoClicker (VL 1.0) 21 clicks in a second (max 20)"));
        }
    }

    @Test
    void badPacketsFlagsPitchBeyondNinety() throws Exception {
        try (Harness h = new Harness()) {
            Player steve = h.bedrock("Steve");
            // Pitch is valid only from -90 to 90.
            h.look(steve, 0, 100);
            h.ticks(1);
            assertTrue(h.logged("Steve failed BadPackets (VL 1.0) pitch 100.0"));
        }
    }
}
