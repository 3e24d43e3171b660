package alnoria.bedrockguard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class RulesTest {

    private static final long MS = 1_000_000L;

    @Test
    void timerFlagsTimeAheadOnceAndCapsLagCredit() {
        TimerTracker timer = new TimerTracker(100, 200);
        assertEquals(0, timer.consumeTicks(1000 * MS));
        assertEquals(0, timer.consumeTicks(1050 * MS));
        long t = 1050;
        for (int i = 0; i < 2; i++) {
            assertEquals(0, timer.consumeTicks(++t * MS));
        }
        assertEquals(2, timer.consumeTicks(++t * MS));
        assertEquals(0, timer.consumeTicks(++t * MS));
        // Two seconds of lag earn only 200 ms of credit, so a later burst still flags.
        t += 2000;
        for (int i = 0; i < 7; i++) {
            assertEquals(0, timer.consumeTicks(t * MS));
        }
        assertEquals(3, timer.consumeTicks(t * MS));
    }

    @Test
    void timestampWindowCountsSinceAndDropsOld() {
        TimestampWindow window = new TimestampWindow(100);
        window.addTimestamp(10);
        window.addTimestamp(50);
        window.addTimestamp(90);
        assertEquals(2, window.countSince(50));
        window.addTimestamp(160);
        assertEquals(2, window.countSince(0));
    }

    @Test
    void aimAngleIsZeroOnTheBoxAndGrowsAway() {
        // Eye at the origin; box 2..3 blocks south (+z).
        assertEquals(0.0, AimMath.rayToBoxAngle(0, 0, 0, 0, 0, -0.5, -0.5, 2, 0.5, 0.5, 3), 1e-9);
        assertEquals(180.0 - Math.toDegrees(Math.atan(Math.hypot(0.5, 0.5) / 2)),
                AimMath.rayToBoxAngle(0, 0, 0, 180, 0, -0.5, -0.5, 2, 0.5, 0.5, 3), 1e-9);
        // A ray parallel to the x slab but outside it misses; the nearest corner gives the angle.
        assertEquals(Math.toDegrees(Math.acos(3 / Math.sqrt(11.5))),
                AimMath.rayToBoxAngle(0, 0, 0, 0, 0, 1.5, -0.5, 1, 2.5, 0.5, 3), 1e-9);
        assertEquals(0.75, AimMath.elevationSlope(3, 4, 3.75), 1e-12);
    }

    @Test
    void hitboxDistancesAndLatency() {
        assertEquals(0.0, HitboxMath.distanceToBox(0.5, 0.5, 0.5, 0, 0, 0, 1, 1, 1));
        assertEquals(5.0, HitboxMath.distanceToBox(-3, 5, 0.5, 0, 0, 0, 1, 1, 1), 1e-12);
        assertEquals(2.1, HitboxMath.distanceToExpandedBox(0, 65.62, 0, 0, 64, 2.5, 0.3, 1.8, 0.1), 1e-12);
        assertEquals(0.2, HitboxMath.distanceToExpandedBox(0, 63.7, 0, 0, 64, 0, 0.3, 1.8, 0.1), 1e-12);
        assertEquals(350 * MS, HitboxMath.latencyNanos(150, 50, true));
        assertEquals(200 * MS, HitboxMath.latencyNanos(150, 50, false));
    }

    @Test
    void motionGravityAndSpeedEffect() {
        assertEquals(-0.0784, MotionMath.nextVerticalVelocity(0), 1e-12);
        assertEquals(0.3332, MotionMath.nextVerticalVelocity(0.42), 1e-12);
        assertEquals(1.0, MotionMath.speedMultiplier(-1));
        assertEquals(1.4, MotionMath.speedMultiplier(1), 1e-12);
    }

    @Test
    void positionHistoryMinDistanceSinceATime() {
        PositionHistory history = new PositionHistory();
        UUID id = UUID.randomUUID();
        assertEquals(-1.0, history.minDistance(id, 0, 0, 0, 0, 0.3, 1.8, 0));
        history.addSample(id, 10, 0, 0, 1.3);
        history.addSample(id, 20, 0, 0, 5.3);
        assertEquals(1.0, history.minDistance(id, 0, 0, 1, 0, 0.3, 1.8, 0), 1e-12);
        assertEquals(5.0, history.minDistance(id, 15, 0, 1, 0, 0.3, 1.8, 0), 1e-12);
        assertEquals(-1.0, history.minDistance(id, 25, 0, 1, 0, 0.3, 1.8, 0));
    }

    @Test
    void discordTruncatesAtTheLimitAndEscapes() {
        String fits = "a".repeat(2000);
        assertEquals(fits, DiscordWebhook.truncate(fits));
        assertEquals("a".repeat(1999) + "\u2026", DiscordWebhook.truncate(fits + "b"));
        String surrogate = "a".repeat(1998) + "\uD83D\uDE00" + "a".repeat(10);
        assertEquals("a".repeat(1998) + "\u2026", DiscordWebhook.truncate(surrogate));
        assertEquals("a\\_b\\*c\\>d\\\\", DiscordWebhook.escapeMarkdown("a_b*c>d\\"));
        assertEquals("\\\"q\\\" \\\\ \\n\\u0009", DiscordWebhook.escapeJson("\"q\" \\ \n\t"));
    }
}
