/* Stand-in for PacketEvents' Location. */
package com.github.retrooper.packetevents.protocol.world;

import com.github.retrooper.packetevents.util.Vector3d;

public class Location {

    /**
     * Immutable in this stub, unlike PacketEvents' Location, which has setters.
     */
    private final Vector3d position;
    private final float yaw, pitch;

    public Location(double x, double y, double z, float yaw, float pitch) {
        this.position = new Vector3d(x, y, z);
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public Vector3d getPosition() {
        return position;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }
}
