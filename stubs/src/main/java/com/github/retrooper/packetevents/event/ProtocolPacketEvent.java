/* Stand-in for PacketEvents' packet event: the user, and the packet that the wrappers read. */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public abstract class ProtocolPacketEvent {

    private final User user;
    private final PacketWrapper packet;
    private boolean cancelled;

    protected ProtocolPacketEvent(User user, PacketWrapper packet) {
        this.user = user;
        this.packet = packet;
    }

    public User getUser() {
        return user;
    }

    public PacketTypeCommon getPacketType() {
        return packet.getPacketType();
    }

    /**
     * Hands back the wrapper object the event was built with, whereas PacketEvents' events carry
     * raw packet bytes for wrappers to decode.
     */
    public PacketWrapper getPacket() {
        return packet;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
