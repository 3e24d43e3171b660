/*
 * Drives BedrockGuard's block and combat checks through a Harness. Each test joins a Bedrock
 * player named Steve on the stone floor and feeds it block breaks, placements, attacks and
 * rotation packets. It then runs server ticks and asserts on log lines, violation levels and the
 * packets sent back. The host calls return a boolean, and a false result together with an
 * unchanged world shows the check cancelled the action. Rotation packets matter by order: some
 * checks judge a hit by the rotations received after it and report only once a tick runs.
 */
package alnoria.bedrockguard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAttack;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class BlockAndCombatTest {

    @Test
    void nukerCancelsBreaksBeyondTheTickLimit() throws Exception {
        try (Harness h = new Harness()) {
            Player steve = h.bedrock("Steve");
            // All three breaks happen with no server tick between them, so they count as one tick.
            // The first two pass, and only the third is cancelled and flagged, adding 0.5 to the
            // level.
            assertTrue(h.server.breakBlock(steve, h.world.getBlockAt(0, 63, 0)));
            assertTrue(h.server.breakBlock(steve, h.world.getBlockAt(1, 63, 0)));
            assertFalse(h.server.breakBlock(steve, h.world.getBlockAt(2, 63, 0)));
            assertEquals(Material.STONE, h.world.getBlockAt(2, 63, 0).getType());
            assertTrue(h.logged("Steve failed Nuker (VL 0.5) 3 blocks in one tick"));
        }
    }

    @Test
    void scaffoldCancelsAFloatingBlockOnly() throws Exception {
        try (Harness h = new Harness()) {
            Player steve = h.bedrock("Steve");
            // Placed against the floor block at y 63, this one goes through. The second placement
            // at y 70 leans on the air at y 69, far above any support, so only it is refused.
            assertTrue(h.server.placeBlock(steve, h.world.getBlockAt(3, 64, 0), h.world.getBlockAt(3, 63, 0), Material.DIRT));
            assertFalse(h.server.placeBlock(steve, h.world.getBlockAt(3, 70, 0), h.world.getBlockAt(3, 69, 0), Material.DIRT));
            assertEquals(Material.AIR, h.world.getBlockAt(3, 70, 0).getType());
            assertTrue(h.logged("failed Scaffold (VL 0.5) block placed against nothing"));
        }
    }

    @Test
    void reachFlagsAndCancelsAHitFromTooFar() throws Exception {
        try (Harness h = new Harness()) {
            Player steve = h.bedrock("Steve");
            // Near stands at z 2.5, two blocks from Steve's feet at z 0.5, and Far stands six
            // blocks away. The expected 5.60 is 6.0 less 0.4, the same shrink as RulesTest's
            // distanceToExpandedBox case with half-width 0.3 and margin 0.1, and it exceeds the
            // 3.00 limit.
            assertTrue(h.server.hit(steve, h.java("Near", 2.5)));
            assertEquals(0.0, Harness.vl(steve, "Reach"));
            assertFalse(h.server.hit(steve, h.java("Far", 6.5)));
            assertTrue(h.logged("Steve failed Reach (VL 1.0) 5.60 > 3.00 blocks (ping 0 ms, player moving 0.00)"));
        }
    }

    @Test
    void killAuraMeasuresTheAngleWithTheRotationsAfterTheHit() throws Exception {
        try (Harness h = new Harness()) {
            Player steve = h.bedrock("Steve");
            Player alex = h.java("Alex", 2.7);
            // Yaw 0 faces +z, where Alex stands at z 2.7, so this hit is on target and the two
            // yaw-0 rotations after it keep it there. No KillAura line may appear after the tick.
            h.look(steve, 0, 0);
            h.server.hit(steve, alex);
            h.look(steve, 0, 0);
            h.look(steve, 0, 0);
            h.ticks(1);
            assertFalse(h.logged("failed KillAura"));
            // The last rotation before this hit still faces Alex, so only the two yaw-180
            // rotations sent afterwards can cause the flag. This shows the angle is taken from
            // post-hit rotations.
            h.server.hit(steve, alex);
            h.look(steve, 180, 0);
            h.look(steve, 180, 0);
            h.ticks(1);
            assertTrue(h.logged("Steve failed KillAura (VL 1.0) looked "));
        }
    }

    @Test
    void killAuraFlagsRepeatedAttacksOnTwoTargetsInOneTick() throws Exception {
        try (Harness h = new Harness()) {
            Player steve = h.bedrock("Steve");
            Player alex = h.java("Alex", 2);
            Player bob = h.java("Bob", -2);
            for (int tick = 0; tick < 3; tick++) {
                // Attacks go in as raw packets rather than through hit. Alex at z 2 and Bob at z
                // -2 stand on opposite sides, and each round ends with one client tick end, giving
                // three client ticks with two targets each.
                h.server.receive(steve, new WrapperPlayClientAttack(alex.getEntityId()));
                h.server.receive(steve, new WrapperPlayClientAttack(bob.getEntityId()));
                h.send(steve, PacketType.Play.Client.CLIENT_TICK_END, 1);
            }
            h.ticks(1);
            assertTrue(h.logged("Steve failed KillAura (VL 1.0) 3 ticks with several targets (protocol 769, ANDROID/TOUCH, server 1.21.4)"));
        }
    }

    @Test
    void verificationBotSpawnsCatchesAHitBehindAndDespawns() throws Exception {
        try (Harness h = new Harness()) {
            Player op = h.server.join("Admin", h.at(5, 64, 5));
            op.setOp(true);
            Player steve = h.bedrock("Steve");
            // The check command sends the bot to Steve. After one tick his delivered packets are
            // exactly the player-info entry and the spawn, in that order, which is why the spawn
            // is read at index 1.
            h.server.dispatchCommand(op, "bguard check Steve");
            h.ticks(1);
            assertEquals(List.of(PacketType.Play.Server.PLAYER_INFO_UPDATE, PacketType.Play.Server.SPAWN_ENTITY), h.delivered(steve));
            // This list is read again at index 2 after forty more ticks, so the test relies on it
            // showing packets delivered later.
            List<PacketWrapper> packets = PacketEvents.getAPI().getPlayerManager().getUser(steve).getDeliveredPackets();
            int bot = ((WrapperPlayServerSpawnEntity) packets.get(1)).getEntityId();
            h.look(steve, 180, 0);
            // While Steve faces yaw 180, the attack on the bot is not let through. The flag comes
            // only after the tick that follows his turn back to yaw 0.
            assertFalse(h.server.receive(steve, new WrapperPlayClientAttack(bot)));
            h.look(steve, 0, 0);
            h.look(steve, 0, 0);
            h.ticks(1);
            assertTrue(h.logged("Steve failed KillAura (VL 1.0) hit the verification bot while looking away"));
            // Forty ticks after the hit the bot is removed. The third and fourth delivered packets
            // must be the destroy and the player-info removal, and the destroy must name only the
            // bot's id.
            h.ticks(40);
            assertEquals(List.of(PacketType.Play.Server.DESTROY_ENTITIES, PacketType.Play.Server.PLAYER_INFO_REMOVE),
                    h.delivered(steve).subList(2, 4));
            assertArrayEquals(new int[]{bot}, ((WrapperPlayServerDestroyEntities) packets.get(2)).getEntityIds());
        }
    }
}
