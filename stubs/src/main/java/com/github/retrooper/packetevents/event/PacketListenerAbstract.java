/* Stand-in for PacketEvents' PacketListenerAbstract. */
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract {

    public void onPacketReceive(PacketReceiveEvent event) {
    }

    public void onPacketSend(PacketSendEvent event) {
    }
}
