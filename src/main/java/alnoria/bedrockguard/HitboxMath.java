package alnoria.bedrockguard;

/**
 * Hitbox and latency math for the KillAura checks.
 */
final class HitboxMath {

    /**
     * Latency in nanoseconds: ping plus jitter, plus 150 ms when the target is not a player.
     */
    static long latencyNanos(int pingMillis, long jitterMillis, boolean mobTarget) {
        return (pingMillis + jitterMillis + (mobTarget ? 150L : 0L)) * 1_000_000L;
    }

    /** Distance from a point to an axis-aligned box (0 when inside). */
    static double distanceToBox(double px, double py, double pz,
                                double minX, double minY, double minZ,
                                double maxX, double maxY, double maxZ) {
        double dx = Math.max(Math.max(minX - px, 0.0D), px - maxX);
        double dy = Math.max(Math.max(minY - py, 0.0D), py - maxY);
        double dz = Math.max(Math.max(minZ - pz, 0.0D), pz - maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Distance from a point to a player hitbox anchored at the feet (same coordinate system
     * as {@code Location#getY()}), perturbed by the tolerance.
     */
    static double distanceToExpandedBox(double px, double py, double pz,
                                        double feetX, double feetY, double feetZ,
                                        double halfWidth, double height, double tolerance) {
        double expandedHalfWidth = halfWidth + tolerance;
        return distanceToBox(px, py, pz,
                feetX - expandedHalfWidth, feetY - tolerance, feetZ - expandedHalfWidth,
                feetX + expandedHalfWidth, feetY + height + tolerance, feetZ + expandedHalfWidth);
    }
}
