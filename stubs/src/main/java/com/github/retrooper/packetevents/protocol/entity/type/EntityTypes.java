/* Stand-in for PacketEvents' EntityTypes. */
package com.github.retrooper.packetevents.protocol.entity.type;

public enum EntityTypes {
    PLAYER
}
