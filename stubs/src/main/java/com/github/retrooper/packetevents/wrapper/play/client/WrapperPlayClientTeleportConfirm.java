/* Stand-in for PacketEvents' teleport confirm packet wrapper. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientTeleportConfirm extends PacketWrapper {

    private final int teleportId;

    public WrapperPlayClientTeleportConfirm(int teleportId) {
        super(PacketType.Play.Client.TELEPORT_CONFIRM);
        this.teleportId = teleportId;
    }

    /**
     * Copies the event's wrapper id; PacketEvents decodes it from packet bytes.
     */
    public WrapperPlayClientTeleportConfirm(PacketReceiveEvent event) {
        this(((WrapperPlayClientTeleportConfirm) event.getPacket()).teleportId);
    }

    public int getTeleportId() {
        return teleportId;
    }
}
