/*
 * Exercises the movement checks with position packets sent after the join grace has passed,
 * running one server tick before reading the log. Each test sets a cheating pattern against an
 * allowed one: small steps against a three-block jump, and a steady rise or hovering against a
 * jump that follows the game's gravity. The others cover knockback that is ignored and moves that
 * a teleport or the exempt command must excuse.
 */
package alnoria.bedrockguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class MovementTest {

    @Test
    void speedFlagsFastMovesAndSetsBackToTheLastGroundSpot() throws Exception {
        try (Harness h = new Harness()) {
            Player steve = h.bedrock("Steve");
            Harness.waitGrace();
            // Steps of 0.3 stay under the 0.7 limit, while the jump from 1.1 to 4.1 covers 3.0 and
            // is flagged. The setback returns Steve to x 1.1, the last accepted spot on the
            // ground.
            h.move(steve, 0.5, 64, 0.5);
            h.move(steve, 0.8, 64, 0.5);
            h.move(steve, 1.1, 64, 0.5);
            h.move(steve, 4.1, 64, 0.5);
            h.ticks(1);
            assertTrue(h.logged("Steve failed Speed (VL 1.0) moved 3.000, limit 0.700"));
            assertTrue(h.delivered(steve).contains(PacketType.Play.Server.PLAYER_POSITION_AND_LOOK));
            assertEquals(1.1, steve.getLocation().getX(), 1e-9);
        }
    }

    @Test
    void flyFlagsASteadyRiseAndHoveringButNotAJump() throws Exception {
        try (Harness h = new Harness()) {
            Player riser = h.bedrock("Riser");
            Player hover = h.bedrock("Hover");
            Player jumper = h.bedrock("Jumper");
            Harness.waitGrace();
            // Five moves rise 0.5 each, from 64 to 66, above the 0.412 the log gives as the most
            // allowed.
            for (int step = 0; step <= 4; step++) {
                h.move(riser, 0.5, 64 + 0.5 * step, 0.5);
            }
            // One move to y 70, well above the floor, then 21 client tick ends with no further
            // movement.
            h.move(hover, 3.5, 70, 3.5);
            h.send(hover, PacketType.Play.Client.CLIENT_TICK_END, 21);
            double y = 64;
            h.move(jumper, -3.5, y, -3.5);
            // Follows a legal jump: 0.42 up, then each rise from MotionMath, giving y 64.42,
            // 64.7532, then about 65.0013. It stops once the next step would reach the floor,
            // where the jumper is set down at 64.
            for (double rise = 0.42; y + rise > 64; rise = MotionMath.nextVerticalVelocity(rise)) {
                y += rise;
                h.move(jumper, -3.5, y, -3.5);
            }
            h.move(jumper, -3.5, 64, -3.5);
            h.ticks(1);
            assertTrue(h.logged("Riser failed Fly (VL 1.0) rose 0.500, at most 0.412, 4 ticks in the air"));
            assertTrue(h.logged("Hover failed Fly (VL 1.0) 20 ticks still in the air"));
            // Matches any check's failure line, so the legal jump must pass every check.
            assertFalse(h.logged("Jumper failed"));
        }
    }

    @Test
    void velocityFlagsKnockbackThatIsNotFollowed() throws Exception {
        try (Harness h = new Harness()) {
            Player steve = h.bedrock("Steve");
            Harness.waitGrace();
            // Each round pushes 0.5 on x and sends five client ticks with no movement. The level
            // must stay zero through all three rounds.
            for (int hit = 0; hit < 3; hit++) {
                h.server.knockback(steve, new Vector(0.5, 0, 0));
                h.send(steve, PacketType.Play.Client.CLIENT_TICK_END, 5);
                h.ticks(1);
                assertEquals(0.0, Harness.vl(steve, "Velocity"));
            }
            // Ten more client ticks, still without movement, come before the flag that reports 0%
            // taken.
            h.send(steve, PacketType.Play.Client.CLIENT_TICK_END, 10);
            h.ticks(1);
            assertTrue(h.logged("Steve failed Velocity (VL 1.0) took 0% of 0.50 knockback (ping 0 ms, ANDROID/TOUCH, server 1.21.4)"));
        }
    }

    @Test
    void teleportAndExemptCommandSkipMovementChecks() throws Exception {
        try (Harness h = new Harness()) {
            Player op = h.server.join("Admin", h.at(5, 64, 5));
            op.setOp(true);
            Player teleported = h.bedrock("Teleported");
            Player exempted = h.bedrock("Exempted");
            Harness.waitGrace();
            // Teleported to where it already stands; the test expects this alone to excuse the
            // moves below.
            teleported.teleport(h.at(0.5, 64, 0.5));
            h.server.dispatchCommand(op, "bguard exempt Exempted 5");
            for (Player player : new Player[]{teleported, exempted}) {
                // Steps of 1.5, from 0.5 to 6.5 in five moves, each well over the 0.7 seen in the
                // speed test. So only the teleport and the exemption keep Speed from flagging.
                for (double x = 0.5; x < 8; x += 1.5) {
                    h.move(player, x, 64, 0.5);
                }
            }
            h.ticks(1);
            assertFalse(h.logged("failed Speed"));
        }
    }
}
