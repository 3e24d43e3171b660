/* Stand-in for PacketEvents' User: one player's connection, with the packets delivered to it. */
package com.github.retrooper.packetevents.protocol.player;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class User {

    private final UUID uuid;
    private final String name;
    private final List<PacketWrapper> delivered = new CopyOnWriteArrayList<>();

    public User(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    /** Host: the packets that reached this client, in order. */
    public List<PacketWrapper> getDeliveredPackets() {
        return delivered;
    }
}
