/*
 * Keeps, per UUID, the last 40 feet positions with timestamps. It answers two questions: how close
 * a point came to the expanded hitbox at any sampled position since a given time, and which
 * samples fall after a given time. Each deque is created on first use and locked on itself, so
 * writers and readers of the same player serialize, while different players do not block each
 * other.
 */
package alnoria.bedrockguard;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class PositionHistory {

    record Sample(long time, double x, double y, double z) { }

    private final Map<UUID, Deque<Sample>> histories = new ConcurrentHashMap<>();

    void addSample(UUID uuid, long time, double x, double y, double z) {
        Deque<Sample> history = histories.computeIfAbsent(uuid, id -> new ArrayDeque<>());
        synchronized (history) {
            history.addLast(new Sample(time, x, y, z));
            // The 41st sample evicts the oldest, bounding memory per player.
            if (history.size() > 40) {
                history.removeFirst();
            }
        }
    }

    /**
     * Minimum distance from a point to the hitbox at any sampled position since the given time.
     * Samples are feet positions; the box is expanded by the tolerance.
     * Returns -1 when no samples exist.
     */
    double minDistance(UUID uuid, long since, double px, double py, double pz,
                       double halfWidth, double height, double tolerance) {
        Deque<Sample> history = histories.get(uuid);
        if (history == null) {
            return -1.0D;
        }
        double best = Double.MAX_VALUE;
        synchronized (history) {
            for (Sample sample : history) {
                if (sample.time() < since) {
                    continue;
                }
                best = Math.min(best, HitboxMath.distanceToExpandedBox(px, py, pz,
                        sample.x(), sample.y(), sample.z(), halfWidth, height, tolerance));
            }
        }
        // -1 covers both an unknown UUID and a history whose samples are all older than since.
        return best == Double.MAX_VALUE ? -1.0D : best;
    }

    List<Sample> snapshotSince(UUID uuid, long since) {
        Deque<Sample> history = histories.get(uuid);
        if (history == null) {
            return List.of();
        }
        synchronized (history) {
            // The filtered list is built while the lock is held, so callers get a stable copy they
            // can iterate without locking.
            return history.stream().filter(sample -> sample.time() >= since).toList();
        }
    }

    /**
     * A later addSample for the same UUID starts a fresh empty history.
     */
    void remove(UUID uuid) {
        histories.remove(uuid);
    }
}
