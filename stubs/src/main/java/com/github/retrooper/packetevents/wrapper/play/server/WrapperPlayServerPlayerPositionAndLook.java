/* Stand-in for PacketEvents' position and look packet wrapper: a teleport that the client must confirm. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerPlayerPositionAndLook extends PacketWrapper {

    /**
     * The location is stored without a getter, unlike PacketEvents' wrapper, which exposes
     * position and rotation.
     */
    private final Location location;
    private final int teleportId;

    public WrapperPlayServerPlayerPositionAndLook(Location location, int teleportId) {
        super(PacketType.Play.Server.PLAYER_POSITION_AND_LOOK);
        this.location = location;
        this.teleportId = teleportId;
    }

    public WrapperPlayServerPlayerPositionAndLook(PacketSendEvent event) {
        this(((WrapperPlayServerPlayerPositionAndLook) event.getPacket()).location,
                ((WrapperPlayServerPlayerPositionAndLook) event.getPacket()).teleportId);
    }

    public int getTeleportId() {
        return teleportId;
    }
}
