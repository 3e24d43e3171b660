/*
 * Watches each registered player's packets in both directions and turns them into state on that
 * player's PlayerData: tick, position, velocity and marker events appended to one queue in arrival
 * order, teleport IDs, click and rotation windows, and the fake-entity hit. Packets from a user
 * whose UUID is null or has no PlayerData in the shared map are ignored. Timer, AutoClicker,
 * BadPackets and multi-target KillAura findings are not handled on the packet thread. Each is
 * handed to the player's own scheduler, which calls the violation handler there.
 */
package alnoria.bedrockguard;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAttack;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTeleportConfirm;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class CheckListener extends PacketListenerAbstract {
    private final BedrockGuard plugin;
    private final Map<UUID, PlayerData> players;
    private final boolean timerEnabled;
    private final boolean autoClickerEnabled;
    private final int maxCps;
    private final boolean badPacketsEnabled;
    private final boolean debug;

    /**
     * Settings are copied into final fields once, so a config change only takes effect in a
     * listener built after it.
     */
    CheckListener(BedrockGuard plugin, Map<UUID, PlayerData> players) {
        this.plugin = plugin;
        this.players = players;
        this.timerEnabled = plugin.getConfig().getBoolean("checks.timer.enabled");
        this.autoClickerEnabled = plugin.getConfig().getBoolean("checks.autoclicker.enabled");
        this.maxCps = plugin.getConfig().getInt("checks.autoclicker.max-cps");
        this.badPacketsEnabled = plugin.getConfig().getBoolean("checks.badpackets.enabled");
        this.debug = plugin.getConfig().getBoolean("debug");
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        UUID uuid = event.getUser().getUUID();
        PlayerData data = uuid == null ? null : players.get(uuid);
        if (data == null) {
            return;
        }
        // The size check runs before this packet adds its event, so the queue is emptied once it
        // holds 401 entries.
        if (data.events.size() > 400) {
            // Drop the overflowing event queue and request a reset.
            data.events.clear();
            data.pendingReset = true;
        }
        PacketTypeCommon type = event.getPacketType();
        // One nanoTime reading is shared by every timing in this packet; it only has meaning as a
        // difference against other nanoTime values.
        long now = System.nanoTime();
        // Tick-end and movement packets arrive every tick, so they are left out of the debug log
        // to keep it readable.
        if (debug && type != PacketType.Play.Client.CLIENT_TICK_END && !WrapperPlayClientPlayerFlying.isFlying(type)) {
            plugin.getLogger().info("[debug] packet " + type.getName() + " from " + event.getUser().getName());
        }

        if (type == PacketType.Play.Client.CLIENT_TICK_END) {
            data.events.add(new PlayerData.TickEvent(now));
            // The per-tick set of attacked entities is emptied at each tick end, so the target
            // count used by the KillAura check restarts every tick.
            data.tickTargets.clear();
            long ticksAhead = timerEnabled ? data.timer.consumeTicks(now) : 0;
            if (ticksAhead > 0) {
                flag(uuid, data, "Timer", 1.0D, Messages.get("detail.timer", ticksAhead));
            }
        } else if (type == PacketType.Play.Client.TELEPORT_CONFIRM) {
            // A confirmed teleport gives one second of both grace and exemption. The marker
            // separates movement from before and after the teleport in the event queue.
            data.extendGrace(1000L);
            data.teleports.setConfirmed(new WrapperPlayClientTeleportConfirm(event).getTeleportId());
            data.events.add(PlayerData.MARKER);
        } else if (type == PacketType.Play.Client.ATTACK) {
            handleAttack(event, uuid, data, new WrapperPlayClientAttack(event).getEntityId(), now);
        } else if (type == PacketType.Play.Client.INTERACT_ENTITY) {
            WrapperPlayClientInteractEntity interact = new WrapperPlayClientInteractEntity(event);
            // Only the attack action counts as a hit. Other interactions are passed through,
            // except those aimed at the fake entity, which are cancelled.
            if (interact.getAction() == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
                handleAttack(event, uuid, data, interact.getEntityId(), now);
            } else if (interact.getEntityId() == data.botEntityId) {
                event.setCancelled(true);
            }
        } else if (type == PacketType.Play.Client.PLAYER_DIGGING) {
            data.lastDigTime = now;
        } else if ((type == PacketType.Play.Client.ANIMATION || type == PacketType.Play.Client.PUNCH) && autoClickerEnabled) {
            // Swings within 250 ms of a dig packet are not counted, so holding the button to break
            // blocks does not raise the click rate.
            if (now - data.lastDigTime > 250_000_000L) {
                data.clickTimes.addTimestamp(now);
                // Counts clicks in the last second including this one. With max-cps 20, the 21st
                // click in a second flags, and further alerts wait at least one second.
                int recentCps = data.clickTimes.countSince(now - 1_000_000_000L);
                if (recentCps > maxCps && now - data.lastAutoClickAlert > 1_000_000_000L) {
                    data.lastAutoClickAlert = now;
                    flag(uuid, data, "AutoClicker", 1.0D, Messages.get("detail.autoclicker", recentCps, maxCps));
                }
            }
        } else if (WrapperPlayClientPlayerFlying.isFlying(event.getPacketType())) {
            WrapperPlayClientPlayerFlying flying = new WrapperPlayClientPlayerFlying(event);
            // Without a rotation change the pitch is taken as 0, so the out-of-range check only
            // looks at rotations the client actually sent.
            float pitch = flying.hasRotationChanged() ? flying.getLocation().getPitch() : 0.0F;
            if (Math.abs(pitch) > 90.0F && badPacketsEnabled) {
                flagRateLimited(uuid, data, now, Messages.get("detail.pitch", pitch));
            }
            if (flying.hasRotationChanged()) {
                data.rotations.addRotation(now, flying.getLocation().getYaw(), flying.getLocation().getPitch());
            }
            if (flying.hasPositionChanged()) {
                Vector3d position = flying.getLocation().getPosition();
                data.events.add(new PlayerData.Position(position.getX(), position.getY(), position.getZ(), now));
            }
        }
    }

    /**
     * A hit on the fake entity is cancelled and stored with the entity's position at that moment,
     * if one is set, and nothing else happens. Any other hit updates lastAttack and asks the
     * KillAura check how many simultaneous targets it sees. A positive count raises a flag on the
     * player's scheduler.
     */
    private void handleAttack(PacketReceiveEvent event, UUID uuid, PlayerData data, int entityId, long now) {
        if (entityId == data.botEntityId) {
            // Hits on the fake entity are swallowed and only recorded.
            event.setCancelled(true);
            double[] target = data.botPosition;
            if (target != null) {
                data.botHit = new PlayerData.Hit(now, target[0], target[1], target[2]);
            }
            return;
        }
        data.lastAttack = now;
        int simultaneousTargets = plugin.getKillAuraCheck().recordTarget(data, entityId, now);
        // The Bukkit lookup only happens when there is something to flag; an offline player yields
        // null and the flag is dropped.
        Player player = simultaneousTargets > 0 ? Bukkit.getPlayer(uuid) : null;
        if (player != null) {
            player.getScheduler().run(plugin, task -> plugin.getViolationHandler().flag(player, data, "KillAura", 1.0D,
                    KillAuraCheck.multiDetail(player, data, simultaneousTargets)), null);
        }
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        PacketTypeCommon type = event.getPacketType();
        // Only velocity and teleport packets matter here, so the player lookup is skipped for all
        // other outgoing traffic.
        if (type != PacketType.Play.Server.ENTITY_VELOCITY && type != PacketType.Play.Server.PLAYER_POSITION_AND_LOOK) {
            return;
        }
        UUID uuid = event.getUser().getUUID();
        PlayerData data = uuid == null ? null : players.get(uuid);
        if (data == null) {
            return;
        }
        if (type == PacketType.Play.Server.PLAYER_POSITION_AND_LOOK) {
            int teleportId = new WrapperPlayServerPlayerPositionAndLook(event).getTeleportId();
            // Register the expected ID only once the packet has been sent.
            event.getTasksAfterSend().add(() -> data.teleports.setExpected(teleportId));
            return;
        }
        WrapperPlayServerEntityVelocity velocity = new WrapperPlayServerEntityVelocity(event);
        // Only velocity aimed at the player's own entity is recorded, timestamped when the send is
        // processed.
        if (velocity.getEntityId() == data.entityId) {
            Vector3d value = velocity.getVelocity();
            data.events.add(new PlayerData.Velocity(value.getX(), value.getY(), value.getZ(), System.nanoTime()));
        }
    }

    private void flagRateLimited(UUID uuid, PlayerData data, long now, String detail) {
        // Limits BadPackets alerts to one per second per player; findings inside that second are
        // discarded, not queued.
        if (now - data.lastBadPacketAlert > 1_000_000_000L) {
            data.lastBadPacketAlert = now;
            flag(uuid, data, "BadPackets", 1.0D, detail);
        }
    }

    private void flag(UUID uuid, PlayerData data, String checkName, double increment, String detail) {
        // An offline player gets no flag; otherwise the flag runs on that player's scheduler.
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            player.getScheduler().run(plugin, task -> plugin.getViolationHandler().flag(player, data, checkName, increment, detail), null);
        }
    }
}
