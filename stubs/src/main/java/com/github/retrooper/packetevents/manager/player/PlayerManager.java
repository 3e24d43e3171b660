/* Stand-in for PacketEvents' PlayerManager: sends a packet to a player through the listeners. */
package com.github.retrooper.packetevents.manager.player;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import org.bukkit.entity.Player;

public class PlayerManager {

    private final EventManager eventManager;
    private final Map<UUID, User> users = new ConcurrentHashMap<>();

    public PlayerManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    public User getUser(Object player) {
        Player bukkit = (Player) player;
        return users.computeIfAbsent(bukkit.getUniqueId(), id -> new User(id, bukkit.getName()));
    }

    /** Runs the listeners' onPacketSend, then, unless cancelled, the tasks after send, and delivers it. */
    public void sendPacket(Object player, PacketWrapper packet) {
        User user = getUser(player);
        PacketSendEvent event = new PacketSendEvent(user, packet);
        eventManager.callSend(event);
        if (!event.isCancelled()) {
            event.getTasksAfterSend().forEach(Runnable::run);
            user.getDeliveredPackets().add(packet);
        }
    }
}
