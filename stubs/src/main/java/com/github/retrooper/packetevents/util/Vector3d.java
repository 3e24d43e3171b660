/* Stand-in for PacketEvents' Vector3d. */
package com.github.retrooper.packetevents.util;

public class Vector3d {

    /**
     * The library's Vector3d exposes x, y and z as public final fields, but this stub makes them
     * private.
     */
    private final double x, y, z;

    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
