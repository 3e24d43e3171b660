package alnoria.bedrockguard;

/**
 * Motion physics helpers: gravity of 0.08 with a 0.98 vertical drag.
 */
final class MotionMath {

    /**
     * Next vertical velocity given the previous one, after gravity and drag.
     */
    static double nextVerticalVelocity(double previousVerticalVelocity) {
        return (previousVerticalVelocity - 0.08D) * 0.98D;
    }

    /** Ground-speed multiplier for a speed-effect amplifier (0 = Speed I, 1 = Speed II). */
    static double speedMultiplier(int speedAmplifier) {
        return speedAmplifier < 0 ? 1.0D : 1.0D + 0.2D * (speedAmplifier + 1);
    }
}
