/* Stand-in for PacketEvents' entity velocity packet wrapper. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerEntityVelocity extends PacketWrapper {

    private final int entityId;
    private final Vector3d velocity;

    public WrapperPlayServerEntityVelocity(int entityId, Vector3d velocity) {
        super(PacketType.Play.Server.ENTITY_VELOCITY);
        this.entityId = entityId;
        this.velocity = velocity;
    }

    /**
     * Takes fields from the wrapper the event carries, where PacketEvents would decode the
     * outgoing packet's bytes.
     */
    public WrapperPlayServerEntityVelocity(PacketSendEvent event) {
        this(((WrapperPlayServerEntityVelocity) event.getPacket()).entityId,
                ((WrapperPlayServerEntityVelocity) event.getPacket()).velocity);
    }

    public int getEntityId() {
        return entityId;
    }

    public Vector3d getVelocity() {
        return velocity;
    }
}
