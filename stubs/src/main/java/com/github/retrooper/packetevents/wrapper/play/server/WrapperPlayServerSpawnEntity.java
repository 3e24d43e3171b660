/* Stand-in for PacketEvents' spawn entity packet wrapper. */
package com.github.retrooper.packetevents.wrapper.play.server;

import java.util.Optional;
import java.util.UUID;

import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerSpawnEntity extends PacketWrapper {

    private final int entityId;

    public WrapperPlayServerSpawnEntity(int entityId, Optional<UUID> uuid, EntityTypes entityType, Vector3d position,
                                        float pitch, float yaw, float headYaw, int data, Optional<Vector3d> velocity) {
        // Every argument but the entity id is dropped, while PacketEvents' wrapper keeps and
        // returns them.
        super(PacketType.Play.Server.SPAWN_ENTITY);
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
