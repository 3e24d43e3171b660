/*
 * Spawns a fake player, sent only to the target player, a configured distance behind them for a
 * configured number of ticks, using PacketEvents packets for both the tab list entry and the
 * entity. The bot's entity id and position are kept in PlayerData while it exists, and a
 * botEntityId of -1 means no bot is active. Despawning runs on the player's own scheduler. The bot
 * state is cleared either by the despawn or by the fallback callback when the task does not run.
 */
package alnoria.bedrockguard;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

import io.github.retrooper.packetevents.util.SpigotReflectionUtil;

import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** 検証用のデコイ。実在しないプレイヤー(UUID+エンティティ)を背後に出す。 */
final class VerificationBot {
    private final BedrockGuard plugin;
    final boolean enabled;
    final boolean auto;
    private final double distance;
    private final int durationTicks;
    private final long cooldownMs;

    VerificationBot(BedrockGuard plugin, ConfigurationSection config) {
        this.plugin = plugin;
        this.enabled = config.getBoolean("enabled");
        this.auto = config.getBoolean("auto");
        this.distance = config.getDouble("distance");
        this.durationTicks = config.getInt("duration-ticks");
        // The cooldown is configured in seconds and kept in milliseconds to compare with
        // currentTimeMillis.
        this.cooldownMs = config.getLong("cooldown-seconds") * 1000L;
    }

    /** 自動モード: クールダウン外なら静かに再検証をかける。 */
    void autoVerify(Player player, PlayerData data) {
        long now = System.currentTimeMillis();
        // The cooldown counts from the last started verification, because only startVerification
        // stamps lastVerification; an active bot still makes the start return false.
        if (enabled && auto && now - data.lastVerification >= cooldownMs) startVerification(player, data);
    }

    /** 検証Botを背後に出す。ターゲット保持中（検証継続中）なら何もしない。 */
    boolean startVerification(Player player, PlayerData data) {
        if (data.botEntityId != -1) return false; //既にターゲット保持中
        // The cooldown stamp is set only when a bot is actually spawned.
        data.lastVerification = System.currentTimeMillis();

        int entityId = SpigotReflectionUtil.generateEntityId();
        UUID uuid = UUID.randomUUID();
        String name = randomLetters();

        Location location = player.getLocation();
        double yaw = Math.toRadians(location.getYaw());
        // Offsets the bot opposite the facing direction. At yaw 0 the player faces +Z, so x stays
        // and z drops by distance, which puts the bot behind the player.
        double x = location.getX() + Math.sin(yaw) * distance;
        double z = location.getZ() - Math.cos(yaw) * distance;

        // 1. タブリストに追加 & 2. スポーン
        PlayerManager playerManager = PacketEvents.getAPI().getPlayerManager();
        // The tab list entry goes first so the client has a profile for the player entity with
        // this UUID.
        playerManager.sendPacket(player, new WrapperPlayServerPlayerInfoUpdate(
                EnumSet.of(WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER, WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED),
                new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(new UserProfile(uuid, name), false, 0, GameMode.SURVIVAL, null, null)
        ));
        playerManager.sendPacket(player, new WrapperPlayServerSpawnEntity(
                entityId, Optional.of(uuid), EntityTypes.PLAYER,
                new Vector3d(x, location.getY(), z), 0.0f, location.getYaw(), location.getYaw(), 0, Optional.empty()
        ));

        // 3. 計算用に位置保存 & ターゲット設定
        data.botPosition = new double[]{x, location.getY(), z};
        // Setting the id marks the bot active, so further starts return false until it is reset.
        data.botEntityId = entityId;

        // 4. durationTicks 後にデスポーン & ターゲット解除（タスクが実行されない場合は状態のみ解除）
        player.getScheduler().runDelayed(plugin, task -> despawnBot(player, data, entityId, uuid), () -> resetBotState(data), durationTicks);

        if (plugin.getConfig().getBoolean("debug"))
            plugin.getLogger().info("[debug] verification bot " + name + " (" + entityId + ") behind " + player.getName());
        return true;
    }

    private static void despawnBot(Player player, PlayerData data, int entityId, UUID uuid) {
        PlayerManager playerManager = PacketEvents.getAPI().getPlayerManager();
        playerManager.sendPacket(player, new WrapperPlayServerDestroyEntities(entityId));
        playerManager.sendPacket(player, new WrapperPlayServerPlayerInfoRemove(uuid));

        // Clearing state last allows the next verification.
        resetBotState(data);
    }

    private static void resetBotState(PlayerData data) {
        data.botEntityId = -1;
        data.botPosition = null;
    }

    private static String randomLetters() {
        String letters = "abcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder(8);
        // Eight random lowercase letters for the fake profile name.
        for (int i = 0; i < 8; i++) sb.append(letters.charAt(ThreadLocalRandom.current().nextInt(letters.length())));
        return sb.toString();
    }
}
