/* Stand-in for PacketEvents' PacketType: the play packets that the plugin and the host use. */
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {

    private PacketType() {}

    public static final class Play {

        private Play() {}

        /**
         * Only a few of PacketEvents' client packet types are defined in this stub.
         */
        public enum Client implements PacketTypeCommon {
            CLIENT_TICK_END, TELEPORT_CONFIRM, ATTACK, INTERACT_ENTITY, PLAYER_DIGGING, ANIMATION, PUNCH,
            PLAYER_FLYING, PLAYER_POSITION, PLAYER_POSITION_AND_ROTATION, PLAYER_ROTATION;

            @Override
            public String getName() {
                return name();
            }
        }

        public enum Server implements PacketTypeCommon {
            ENTITY_VELOCITY, PLAYER_POSITION_AND_LOOK, SPAWN_ENTITY, DESTROY_ENTITIES, PLAYER_INFO_UPDATE,
            PLAYER_INFO_REMOVE;

            @Override
            public String getName() {
                return name();
            }
        }
    }
}
