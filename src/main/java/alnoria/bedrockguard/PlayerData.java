/*
 * Holds all per-player state for the checks. The packet thread writes it and scheduler tasks read
 * it, which is why the event queue and maps are concurrent and the cross-thread fields are
 * volatile. Time fields mix clocks: graceUntil and exemptUntil are wall-clock milliseconds, while
 * the event and alert times are System.nanoTime values.
 */
package alnoria.bedrockguard;

import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

final class PlayerData {

    /**
     * Because the event hierarchy is sealed, a switch over PlayerEvent can cover all four kinds
     * without a default branch.
     */
    sealed interface PlayerEvent permits Position, TickEvent, Marker, Velocity { }

    record Position(double x, double y, double z, long time) implements PlayerEvent { }

    record TickEvent(long time) implements PlayerEvent { }

    record Marker() implements PlayerEvent { }

    /** Velocity sent by the server to the player. */
    record Velocity(double x, double y, double z, long time) implements PlayerEvent { }

    /**
     * One shared instance serves as every marker entry; markers carry no data.
     */
    static final Marker MARKER = new Marker();

    final Queue<PlayerEvent> events = new ConcurrentLinkedQueue<>();
    final TimerTracker timer;
    final String platform;
    final TimestampWindow breakWindow = new TimestampWindow(1_000_000_000L);
    final TimestampWindow placeWindow = new TimestampWindow(1_000_000_000L);
    volatile long graceUntil;
    volatile long exemptUntil;
    // Set when the event queue overflowed and was dropped.
    volatile boolean pendingReset = true;
    final TimestampWindow clickTimes = new TimestampWindow(1_000_000_000L);
    final RotationHistory rotations = new RotationHistory();
    // Time of the last block dig, used by the autoclicker to exclude held breaking.
    long lastDigTime;
    long lastAutoClickAlert;
    long lastBadPacketAlert;
    final Set<Integer> tickTargets = new HashSet<>();
    final TimestampWindow attacks = new TimestampWindow(10_000_000_000L);
    long lastMultiTargetAlert;
    long lastKillAuraAlert;
    volatile long lastAttack;
    final TeleportTracker teleports = new TeleportTracker();
    // Fake entity state, read from the packet thread when hits arrive.
    volatile int botEntityId = -1;
    volatile double[] botPosition;
    volatile Hit botHit;

    record Hit(long time, double x, double y, double z) { }

    long lastVerification;

    // Movement state carried from one packet to the next.
    double lastX, lastY, lastZ, lastDeltaY;
    int airTicks, hoverTicks, graceMoves;
    double speedBuffer, flyBuffer;

    // Position at the previous packet.
    Location lastLocation;
    VelocityCheck.VelocityState lastVelocityState;

    VelocityCheck.VelocityTrack velocityTrack;

    // Pending KillAura hits.
    final Queue<KillAuraCheck.PendingHit> pendingHits = new ConcurrentLinkedQueue<>();
    final CombatEvents recentHits = new CombatEvents();
    int velocityBuffer;
    int statisticsTicks;

    final Map<String, double[]> violationLevels = new ConcurrentHashMap<>();
    final Map<Entity, Long> hitTargets = new ConcurrentHashMap<>();
    final int entityId;

    /**
     * Grace and exemption both start from the same deadline.
     */
    PlayerData(TimerTracker timer, long graceUntil, String platform, int entityId) {
        this.entityId = entityId;
        this.timer = timer;
        this.platform = platform;
        this.graceUntil = graceUntil;
        this.exemptUntil = graceUntil;
    }

    /**
     * Both deadlines only move forward. If graceUntil is already 5 s ahead, extendGrace(1000)
     * leaves it unchanged.
     */
    void extendGrace(long ms) {
        graceUntil = Math.max(graceUntil, System.currentTimeMillis() + ms);
        exemptUntil = Math.max(exemptUntil, System.currentTimeMillis() + ms);
    }

    /**
     * Only graceUntil is extended; the exemption deadline is left as it is.
     */
    void extendGraceLight(long ms) {
        graceUntil = Math.max(graceUntil, System.currentTimeMillis() + ms);
    }
}
