/*
 * Keeps a balance of client ticks against the 50 ms a tick should take. Each tick end credits 50
 * ms minus the real gap, the balance is clamped below at -negativeLimit, and going past
 * positiveLimit reports whole ticks ahead and clears the balance.
 */
package alnoria.bedrockguard;

final class TimerTracker {

    private final long positiveLimit;
    private final long negativeLimit;
    private long balance;
    private long lastTime = -1;

    TimerTracker(long positiveLimitMs, long negativeLimitMs) {
        this.positiveLimit = positiveLimitMs * 1_000_000L;
        this.negativeLimit = negativeLimitMs * 1_000_000L;
    }

    /**
     * The first call only sets the reference time. With ticks every 40 ms and a 100 ms limit, the
     * balance gains 10 ms per tick, reaches 110 ms on the eleventh tick, returns 2 and resets to
     * 0.
     */
    long consumeTicks(long tickEndTime) {
        if (lastTime < 0) {
            lastTime = tickEndTime;
            return 0;
        }
        long elapsedNanos = tickEndTime - lastTime;
        balance += 50_000_000L - elapsedNanos;
        lastTime = tickEndTime;
        if (balance < -negativeLimit) {
            balance = -negativeLimit;
        }
        if (balance > positiveLimit) {
            long ticksAhead = balance / 50_000_000L;
            balance = 0;
            return ticksAhead;
        }
        return 0;
    }
}
