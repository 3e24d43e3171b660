/* Stand-in for PacketEvents' flying packet wrapper; its type follows what changed, over the four flying types. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientPlayerFlying extends PacketWrapper {

    private final boolean positionChanged, rotationChanged;
    private final Location location;

    public WrapperPlayClientPlayerFlying(boolean positionChanged, boolean rotationChanged, Location location) {
        super(positionChanged
                ? rotationChanged ? PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION : PacketType.Play.Client.PLAYER_POSITION
                : rotationChanged ? PacketType.Play.Client.PLAYER_ROTATION : PacketType.Play.Client.PLAYER_FLYING);
        this.positionChanged = positionChanged;
        this.rotationChanged = rotationChanged;
        this.location = location;
    }

    private WrapperPlayClientPlayerFlying(WrapperPlayClientPlayerFlying packet) {
        this(packet.positionChanged, packet.rotationChanged, packet.location);
    }

    /**
     * Rebuilds from the event's own wrapper, so the type is recomputed from the two flags, where
     * PacketEvents reads every field from the packet bytes.
     */
    public WrapperPlayClientPlayerFlying(PacketReceiveEvent event) {
        this((WrapperPlayClientPlayerFlying) event.getPacket());
    }

    public static boolean isFlying(PacketTypeCommon type) {
        return type == PacketType.Play.Client.PLAYER_FLYING || type == PacketType.Play.Client.PLAYER_POSITION
                || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION || type == PacketType.Play.Client.PLAYER_ROTATION;
    }

    public boolean hasPositionChanged() {
        return positionChanged;
    }

    public boolean hasRotationChanged() {
        return rotationChanged;
    }

    public Location getLocation() {
        return location;
    }
}
