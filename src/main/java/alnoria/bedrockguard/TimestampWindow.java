/*
 * Records event times and drops those older than the window measured from the newest entry, so
 * counts stay bounded. Times are assumed to be added in non-decreasing order.
 */
package alnoria.bedrockguard;

import java.util.ArrayDeque;

final class TimestampWindow {

    private final long windowNanos;
    private final ArrayDeque<Long> timestamps = new ArrayDeque<>();

    TimestampWindow(long windowNanos) {
        this.windowNanos = windowNanos;
    }

    void addTimestamp(long time) {
        timestamps.addLast(time);
        // Eviction is relative to the time just added, not the current clock, so old entries stay
        // until a new timestamp arrives.
        while (!timestamps.isEmpty() && timestamps.peekFirst() < time - windowNanos) {
            timestamps.removeFirst();
        }
    }

    int countSince(long time) {
        int count = 0;
        var iterator = timestamps.descendingIterator();
        // Walks from newest to oldest and stops at the first older timestamp, relying on insertion
        // order being sorted.
        while (iterator.hasNext() && iterator.next() >= time) {
            count++;
        }
        return count;
    }
}
