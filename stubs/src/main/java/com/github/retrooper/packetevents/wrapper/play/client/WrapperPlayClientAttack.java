/* Stand-in for PacketEvents' attack packet wrapper. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientAttack extends PacketWrapper {

    private final int entityId;

    public WrapperPlayClientAttack(int entityId) {
        super(PacketType.Play.Client.ATTACK);
        this.entityId = entityId;
    }

    /**
     * Copies the event's own wrapper; PacketEvents decodes the packet bytes instead.
     */
    public WrapperPlayClientAttack(PacketReceiveEvent event) {
        this(((WrapperPlayClientAttack) event.getPacket()).entityId);
    }

    public int getEntityId() {
        return entityId;
    }
}
