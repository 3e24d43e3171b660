/* Stand-in for PacketEvents' PacketSendEvent, with the tasks that run once the packet is sent. */
package com.github.retrooper.packetevents.event;

import java.util.ArrayList;
import java.util.List;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class PacketSendEvent extends ProtocolPacketEvent {

    private final List<Runnable> tasksAfterSend = new ArrayList<>();

    public PacketSendEvent(User user, PacketWrapper packet) {
        super(user, packet);
    }

    public List<Runnable> getTasksAfterSend() {
        return tasksAfterSend;
    }
}
