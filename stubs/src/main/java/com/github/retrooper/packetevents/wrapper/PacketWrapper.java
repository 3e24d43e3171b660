/* Stand-in for PacketEvents' PacketWrapper: a packet of a type; a packet with no fields is this alone. */
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

public class PacketWrapper {

    private final PacketTypeCommon packetType;

    public PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }
}
