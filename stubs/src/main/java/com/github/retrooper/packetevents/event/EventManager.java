/* Stand-in for PacketEvents' EventManager: the registered packet listeners. */
package com.github.retrooper.packetevents.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {

    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();

    public void registerListener(PacketListenerAbstract listener) {
        listeners.add(listener);
    }

    public void unregisterListener(PacketListenerAbstract listener) {
        listeners.remove(listener);
    }

    /** Host: a packet from a client reaches the listeners. */
    public void callReceive(PacketReceiveEvent event) {
        listeners.forEach(listener -> listener.onPacketReceive(event));
    }

    /** Host: a packet to a client reaches the listeners. */
    public void callSend(PacketSendEvent event) {
        listeners.forEach(listener -> listener.onPacketSend(event));
    }
}
