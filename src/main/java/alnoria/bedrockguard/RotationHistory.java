/*
 * Holds the player's last 40 yaw/pitch samples in arrival order, guarded by the instance lock.
 * Callers can ask for all rotations since a time or for the samples on either side of a time. Both
 * queries assume samples were added with non-decreasing times.
 */
package alnoria.bedrockguard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

final class RotationHistory {

    private record Rotation(long time, float yaw, float pitch) { }

    private final Deque<Rotation> rotations = new ArrayDeque<>();

    synchronized void addRotation(long time, float yaw, float pitch) {
        rotations.addLast(new Rotation(time, yaw, pitch));
        if (rotations.size() > 40) {
            rotations.removeFirst();
        }
    }

    /** Returns the rotations received at or after the given time, oldest first. */
    synchronized List<float[]> rotationsSince(long time) {
        List<float[]> result = new ArrayList<>();
        for (Rotation rotation : rotations) {
            if (rotation.time() >= time) {
                result.add(new float[]{rotation.yaw(), rotation.pitch()});
            }
        }
        return result;
    }

    /**
     * Returns the previous and next rotation samples around the given time.
     * Missing samples are omitted from the result.
     */
    synchronized List<float[]> interpolateRotation(long time) {
        // The scan stops at the first sample later than the time. previous ends as the last sample
        // at or before it. With samples at 10, 20 and 30 and time 25, the result is the samples at
        // 20 and 30.
        Rotation previous = null;
        Rotation next = null;
        for (Rotation rotation : rotations) {
            if (rotation.time() <= time) {
                previous = rotation;
            } else {
                next = rotation;
                break;
            }
        }
        // The list has zero, one or two entries. A single entry may be either the previous or the
        // next sample.
        List<float[]> result = new ArrayList<>(2);
        if (previous != null) {
            result.add(new float[]{previous.yaw(), previous.pitch()});
        }
        if (next != null) {
            result.add(new float[]{next.yaw(), next.pitch()});
        }
        return result;
    }
}
