/* Stand-in for PacketEvents' interact entity packet wrapper. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientInteractEntity extends PacketWrapper {

    public enum InteractAction { INTERACT, ATTACK, INTERACT_AT }

    private final int entityId;
    private final InteractAction action;

    public WrapperPlayClientInteractEntity(int entityId, InteractAction action) {
        super(PacketType.Play.Client.INTERACT_ENTITY);
        this.entityId = entityId;
        this.action = action;
    }

    /**
     * Copies fields from the wrapper the event holds, which must be this type; PacketEvents reads
     * packet bytes.
     */
    public WrapperPlayClientInteractEntity(PacketReceiveEvent event) {
        this(((WrapperPlayClientInteractEntity) event.getPacket()).entityId,
                ((WrapperPlayClientInteractEntity) event.getPacket()).action);
    }

    public int getEntityId() {
        return entityId;
    }

    public InteractAction getAction() {
        return action;
    }
}
