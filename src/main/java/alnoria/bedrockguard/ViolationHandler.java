/*
 * Keeps per-check violation levels for each player and acts on each new flag. The level is decayed
 * lazily from its last update, then a cancellable ViolationEvent is fired. If the event is not
 * cancelled, the level is stored, counted in statistics, logged, broadcast to permitted unmuted
 * players and optionally sent to a Discord webhook; at the configured maximum it is answered with
 * a console command. Each level is a two-element array holding the level and its last update time
 * in milliseconds.
 */
package alnoria.bedrockguard;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/** 違反段階のフラグ処理（減衰+閾値） */
final class ViolationHandler {
    private final BedrockGuard plugin;
    private final double decayPerSecond;
    private final double maxLevel;
    private final String punishCommand;
    private final Set<UUID> alertsMuted = ConcurrentHashMap.newKeySet();
    private final DiscordWebhook webhook;

    ViolationHandler(BedrockGuard plugin) {
        this.plugin = plugin;
        FileConfiguration config = plugin.getConfig();
        this.decayPerSecond = config.getDouble("violations.decay-per-second");
        this.maxLevel = config.getDouble("punish.max-vl");
        this.punishCommand = config.getString("punish.command", "");
        String webhookUrl = config.getString("discord.webhook-url", "");
        this.webhook = webhookUrl.isBlank() ? null
                : new DiscordWebhook(webhookUrl, config.getLong("discord.min-interval-seconds") * 1000L, plugin.getLogger());
    }

    //攻撃系のチェックは履歴付きでDiscord通知に載せる
    private static final Set<String> hitChecks = Set.of("Reach", "Velocity", "KillAura");

    /** 履歴を時刻・内容タグ・数値で表示（5件）。 */
    static String buildHistoryText(PlayerData data, String messageKey) {
        StringBuilder sb = new StringBuilder();
        for (CombatEvents.ViolationEntry v : data.recentHits.recent(5)) {
            // Timestamps are epoch milliseconds, shown as local time in the server zone and cut to
            // whole seconds.
            String time = LocalTime.ofInstant(Instant.ofEpochMilli(v.timestamp), ZoneId.systemDefault()).withNano(0).toString();
            // NaN angles show as a dash; other angles are rounded to whole degrees.
            String angle = Double.isNaN(v.angle) ? "\u2014" : String.format(Locale.ROOT, "%.0f\u00b0", v.angle);
            sb.append(Messages.get(messageKey, time, v.target, v.reach, angle, v.ping));
        }
        return sb.toString();
    }

    /** アラート受信のON/OFFを切り替える。ミュート解除した場合にtrue。 */
    boolean toggleAlerts(UUID uuid) {
        // add succeeds only when the player was not muted, so that call mutes them and returns
        // false; otherwise they are removed, and true means alerts are back on.
        if (alertsMuted.add(uuid)) return false;
        return alertsMuted.remove(uuid);
    }

    /** 現在時刻時点の実効VL（検査時に遅延減衰を適用）。 */
    double currentLevel(double[] entry) {
        // Example: level 4.0 updated 3000 ms ago, with a decay of 0.5 per second, gives 4.0 - 1.5
        // = 2.5; the result never drops below 0.
        return Math.max(0.0, entry[0] - decayPerSecond * (System.currentTimeMillis() - entry[1]) / 1000.0);
    }

    Map<String, Double> currentLevels(PlayerData data) {
        // TreeMap sorts the checks by name.
        TreeMap<String, Double> result = new TreeMap<>();
        data.violationLevels.forEach((check, entry) -> result.put(check, currentLevel(entry)));
        return result;
    }

    /** 違反を累積し、アラート（権限+アラートON）・ログ記録・設定しきい値超で自動対処・Discord通知。 */
    void flag(Player player, PlayerData data, String check, double add, String detail) {
        long now = System.currentTimeMillis();
        // A new check starts at level 0 stamped now, and the entry stays in the map even if the
        // event is cancelled.
        double[] entry = data.violationLevels.computeIfAbsent(check, k -> new double[]{0, now});
        double level = currentLevel(entry) + add;

        // イベントがキャンセルされたらVL・ログ・アラートを記録しない
        if (!new ViolationEvent(player, check, detail, level).callEvent()) return;
        // Storing the new level and time restarts decay from this flag.
        entry[0] = level;
        entry[1] = now;
        plugin.getStatistics().increment(ClientInfo.inputModeSegment(player, data.platform), check);

        String alert = Messages.get("alert", player.getName(), check, level, detail);
        // The console copy drops two-character § color codes and the plugin prefix.
        plugin.getLogger().info(alert.replaceAll("§.", "").replace("[BedrockGuard] ", ""));
        Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.hasPermission("bedrockguard.alerts") && !alertsMuted.contains(p.getUniqueId()))
                .forEach(p -> p.sendMessage(alert));

        // The per-check punish switch defaults to true when missing.
        boolean punish = plugin.getConfig().getBoolean("checks." + check.toLowerCase(Locale.ROOT) + ".punish", true)
                && level >= maxLevel && !punishCommand.isBlank();
        if (webhook != null) webhook.sendAlert(player.getName(), check, level, detail, ClientInfo.withInputMode(player, data.platform), punish,
                hitChecks.contains(check) ? buildHistoryText(data, "discord-hit") : "");

        if (punish) {
            // Only the level resets; the timestamp stays at now.
            entry[0] = 0;
            String command = punishCommand.replace("{player}", player.getName()).replace("{check}", check);
            // コマンドはグローバルリージョンスケジューラ経由で実行
            Bukkit.getGlobalRegionScheduler().execute(plugin, () ->
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
        }
    }
}
