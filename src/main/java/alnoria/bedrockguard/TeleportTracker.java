/*
 * Tracks the last teleport ID sent and the last one confirmed. A teleport is pending while the two
 * differ, and -1 means none was sent yet.
 */
package alnoria.bedrockguard;

final class TeleportTracker {

    private volatile int expected = -1;
    private volatile int confirmed = -1;

    void setExpected(int id) {
        expected = id;
    }

    void setConfirmed(int id) {
        confirmed = id;
    }

    boolean isPending() {
        return expected != -1 && expected != confirmed;
    }
}
