/* Stand-in for PacketEvents' entry point: the API that the stand-in Server starts. */
package com.github.retrooper.packetevents;

public final class PacketEvents {

    private static PacketEventsAPI api;

    private PacketEvents() {}

    public static PacketEventsAPI getAPI() {
        return api;
    }

    public static void setAPI(PacketEventsAPI api) {
        PacketEvents.api = api;
    }
}
