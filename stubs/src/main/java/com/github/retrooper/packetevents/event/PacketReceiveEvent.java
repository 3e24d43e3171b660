/* Stand-in for PacketEvents' PacketReceiveEvent. */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class PacketReceiveEvent extends ProtocolPacketEvent {

    public PacketReceiveEvent(User user, PacketWrapper packet) {
        super(user, packet);
    }
}
