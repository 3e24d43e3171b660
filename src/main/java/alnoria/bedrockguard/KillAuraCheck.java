/*
 * Detects hits landed while the attacker was not looking at the target, plus hits spread over
 * several targets. recordHit queues hits made beyond minDistance, capturing the attacker's eye
 * position and latency; check, run later per player, drains that queue once enough post-hit
 * rotations have arrived, and takes the smallest angle between any of those rotations and the
 * target's hitbox at its current or recent positions. Hits on the verification bot are judged the
 * same way from data.botHit. recordTarget counts attacks when a second distinct entity is hit
 * within the same tick set, and its caller uses multiDetail for the alert text.
 */
package alnoria.bedrockguard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/** Check KillAura : l'angle est mesuré avec les rotations reçues après le
 *  coup ; les hits en attente sont vérifiés par check(). */
final class KillAuraCheck {

    /** Hit en attente de vérification de l'angle. */
    record PendingHit(Entity target, long since, double eyeX, double eyeY, double eyeZ, long latencyNs,
                      CombatEvents.ViolationEntry entry) {}

    private final BedrockGuard plugin;
    private final ViolationHandler flagger;

    /**
     * All thresholds are read once from the section, so new values need a new instance.
     */
    final boolean enabled;
    final boolean includeMobs;
    final double maxAngle;
    final double minDistance;
    final int multiTargetCount;
    final long multiTargetWindowMs;
    private final Logger logger;

    KillAuraCheck(BedrockGuard plugin, ConfigurationSection config, ViolationHandler flagger) {
        this.plugin = plugin;
        this.flagger = flagger;
        enabled = config.getBoolean("enabled");
        includeMobs = config.getBoolean("include-mobs");
        maxAngle = config.getDouble("max-angle");
        minDistance = config.getDouble("min-distance");
        multiTargetCount = config.getInt("multi-target-count");
        multiTargetWindowMs = config.getLong("multi-target-window-ms");
        // A null logger disables debug output; every debug line tests for null first.
        logger = plugin.getConfig().getBoolean("debug") ? plugin.getLogger() : null;
    }

    /** Enregistre un hit à vérifier si la cible est au-delà de la distance
     *  minimale et qu'une attaque de moins d'une seconde est connue. */
    void recordHit(Player attacker, PlayerData data, Entity target, long latencyNs,
                   CombatEvents.ViolationEntry entry) {
        // Non-player targets are ignored unless include-mobs is set.
        if (!enabled || (!(target instanceof Player) && !includeMobs)) {
            return;
        }
        Location eye = attacker.getEyeLocation();
        BoundingBox box = target.getBoundingBox();
        // Distance from the eye to the nearest point of the target's box, so close hits below
        // minDistance are never queued.
        double distance = HitboxMath.distanceToBox(eye.getX(), eye.getY(), eye.getZ(),
                box.getMinX(), box.getMinY(), box.getMinZ(), box.getMaxX(), box.getMaxY(), box.getMaxZ());
        if (distance > minDistance) {
            long lastAttack = data.lastAttack;
            // The pending hit is keyed to the last known attack time rather than to now; without
            // an attack in the last second (1_000_000_000 ns) nothing is queued.
            if (lastAttack > 0 && System.nanoTime() - lastAttack < 1_000_000_000L) {
                data.pendingHits.add(new PendingHit(target, lastAttack,
                        eye.getX(), eye.getY(), eye.getZ(), latencyNs, entry));
            }
        }
    }

    /**
     * Must run after the rotations for the tick have been recorded; the queue is drained oldest
     * first and stops at the first hit still waiting.
     */
    void check(Player player, PlayerData data, long now) {
        verifyBot(player, data, now);
        PendingHit pending;
        while ((pending = data.pendingHits.peek()) != null) {
            List<float[]> rotations = data.rotations.rotationsSince(pending.since());
            // moins de deux rotations depuis le coup et fenêtre de 300 ms
            // non expirée : on attend
            if (rotations.size() < 2 && now - pending.since() < 300_000_000L) {
                return;
            }
            // The hit is only removed once it is being judged, so an early return leaves it at the
            // head for the next call.
            data.pendingHits.poll();
            // With no rotation at all after 300 ms, the player's current orientation stands in as
            // the only rotation.
            if (rotations.isEmpty()) {
                Location location = player.getLocation();
                rotations = List.of(new float[]{location.getYaw(), location.getPitch()});
            }
            // Smallest angle over all rotations and target positions, so one rotation facing any
            // recent position of the target clears the hit.
            double angle = angleTo(pending, rotations);
            if (logger != null) {
                Location current = pending.target().getLocation();
                logger.info(String.format(Locale.ROOT,
                        "[debug] killaura %s -> %s angle=%.1f rotations=%s eye=(%.2f %.2f %.2f) target=(%.2f %.2f %.2f) wait=%d ms",
                        player.getName(), pending.target().getName(), angle,
                        rotations.stream().map(r -> String.format(Locale.ROOT, "%.0f/%.0f", r[0], r[1])).toList(),
                        pending.eyeX(), pending.eyeY(), pending.eyeZ(),
                        current.getX(), current.getY(), current.getZ(),
                        (now - pending.since()) / 1_000_000));
            }
            // The violation entry, when present, receives the measured angle even when no alert
            // follows.
            if (pending.entry() != null) {
                pending.entry().angle = angle;
            }
            // No alert during a pending teleport, and at most one alert per second: a hit 0.4 s
            // after the last alert is only recorded.
            if (angle > maxAngle && !data.teleports.isPending()
                    && now - data.lastKillAuraAlert >= 1_000_000_000L) {
                data.lastKillAuraAlert = now;
                flagger.flag(player, data, "KillAura", 1.0,
                        Messages.get("detail.killaura-angle", angle, maxAngle, pending.target().getName(),
                                ClientInfo.withInputMode(player, data.platform), ClientInfo.serverVersion()));
            }
        }
    }

    /** Vérifie l'angle du coup porté au bot de vérification (hitbox de
     *  0,6 × 1,8 à sa position). */
    private void verifyBot(Player player, PlayerData data, long now) {
        // Handled before the queued hits so a bot hit is judged on every call, regardless of what
        // is pending.
        PlayerData.Hit hit = data.botHit;
        if (hit == null) {
            return;
        }
        // Same wait rule as the queued hits: two rotations or 300 ms, whichever comes first.
        List<float[]> rotations = data.rotations.rotationsSince(hit.time());
        if (rotations.size() < 2 && now - hit.time() < 300_000_000L) {
            return; // pas assez de rotations post-coup
        }
        // Cleared before measuring, so each bot hit is judged once.
        data.botHit = null;
        if (rotations.isEmpty()) {
            Location location = player.getLocation();
            rotations = List.of(new float[]{location.getYaw(), location.getPitch()});
        }
        // Unlike queued hits, the eye position here is the player's current one, not one saved at
        // the hit.
        Location eye = player.getEyeLocation();
        // Starts at MAX_VALUE so the first rotation always sets the minimum.
        double angle = Double.MAX_VALUE;
        for (float[] rotation : rotations) {
            angle = Math.min(angle, AimMath.rayToBoxAngle(eye.getX(), eye.getY(), eye.getZ(),
                    rotation[0], rotation[1],
                    hit.x() - 0.3, hit.y(), hit.z() - 0.3,
                    hit.x() + 0.3, hit.y() + 1.8, hit.z() + 0.3));
        }
        if (logger != null) {
            logger.info(String.format(Locale.ROOT, "[debug] verification bot hit by %s angle=%.1f", player.getName(), angle));
        }
        // Unlike queued hits there is no per-second limit or teleport exemption here.
        if (angle > maxAngle) {
            flagger.flag(player, data, "KillAura", 1.0, Messages.get("detail.killaura-bot"));
        }
    }

    /**
     * The hitbox size comes from the target's current box, placed at each candidate position with
     * its feet at position[1].
     */
    private double angleTo(PendingHit pending, List<float[]> rotations) {
        Entity target = pending.target();
        BoundingBox box = target.getBoundingBox();
        double halfWidth = box.getWidthX() / 2;
        double halfDepth = box.getWidthZ() / 2;
        double height = box.getHeight();

        // The current location is always included, so the list is never empty even when the
        // movement history returns no samples.
        List<double[]> positions = new ArrayList<>();
        Location now = target.getLocation();
        positions.add(new double[]{now.getX(), now.getY(), now.getZ()});
        // Samples start one latency earlier than the attack, covering where the target was on the
        // attacker's screen: a 100 ms latency looks back 100 ms before the hit.
        for (PositionHistory.Sample sample : plugin.getMovements().snapshotSince(
                target.getUniqueId(), pending.since() - pending.latencyNs())) {
            positions.add(new double[]{sample.x(), sample.y(), sample.z()});
        }

        double best = Double.MAX_VALUE;
        for (float[] rotation : rotations) {
            for (double[] position : positions) {
                best = Math.min(best, AimMath.rayToBoxAngle(pending.eyeX(), pending.eyeY(), pending.eyeZ(),
                        rotation[0], rotation[1],
                        position[0] - halfWidth, position[1], position[2] - halfDepth,
                        position[0] + halfWidth, position[1] + height, position[2] + halfDepth));
            }
        }
        return best;
    }

    /** Enregistre la cible ; au deuxième identifiant distinct, compte les
     *  attaques dans la fenêtre et retourne ce nombre s'il atteint le seuil
     *  (0 sinon). */
    int recordTarget(PlayerData data, int entityId, long attackTime) {
        // add returns false for an entity already in the set, and the size test passes only for
        // the second distinct one, so a third or later target in the same set returns 0 without
        // counting.
        if (!enabled || (!includeMobs && !plugin.isPlayerEntity(entityId))
                || !data.tickTargets.add(entityId) || data.tickTargets.size() != 2) {
            return 0;
        }
        // The attack time is recorded before counting, so it is part of its own window.
        data.attacks.addTimestamp(attackTime);
        // With a 500 ms window, windowNs is 500_000_000 and attacks since attackTime minus that
        // are counted.
        long windowNs = multiTargetWindowMs * 1_000_000L;
        int count = data.attacks.countSince(attackTime - windowNs);
        // An alert needs the count at the threshold and a full window since the previous one: with
        // count 3 and multi-target-count 3, a second alert within 500 ms is still suppressed.
        if (count < multiTargetCount || attackTime - data.lastMultiTargetAlert <= windowNs) {
            return 0;
        }
        data.lastMultiTargetAlert = attackTime;
        return count;
    }

    /**
     * Builds the alert detail for a count returned by recordTarget.
     */
    static String multiDetail(Player player, PlayerData data, int count) {
        return Messages.get("detail.killaura-multi", count, ClientInfo.protocolVersion(player),
                ClientInfo.withInputMode(player, data.platform), ClientInfo.serverVersion());
    }
}
