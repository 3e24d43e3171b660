/*
 * Runs the plugin's lifecycle and Bukkit event side for Bedrock players identified through
 * Floodgate. On enable it builds the check objects from config, registers itself and a
 * PacketEvents listener, tracks already online Bedrock players and starts a per-tick task. Each
 * tick records every online player's position into the shared PositionHistory, then runs the
 * movement and kill aura checks for tracked players. Block break, block place and melee damage
 * events feed the nuker, scaffold and reach checks, which report through ViolationHandler and may
 * cancel the event. The players map alone decides who is checked, and join, quit and the free
 * edition limit decide its contents.
 */
package alnoria.bedrockguard;

import com.github.retrooper.packetevents.PacketEvents;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.BoundingBox;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

/**
 * BedrockGuard - Bedrockプレイヤー向けアンチチートプラグイン
 *
 * - BlockBreak/Place イベントで nuker / scaffold を検知
 * - ヒット時に AABB 最短距離と位置履歴で reach を再計算
 */
public final class BedrockGuard extends JavaPlugin implements Listener {

    /**
     * The six faces isFloating inspects; diagonal neighbours are never looked at.
     */
    private static final BlockFace[] adjacentFaces = {
            BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH,
            BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
    };

    /** Folia (リージョン分割スレッディングサーバ) かどうかを自動判別する */
    private static final boolean usesRegionScheduler =
            isClassPresent("io.papermc.paper.threadedregions.RegionizedServer");

    /** jar 内に "/free-edition" リソースがあれば無料エディションとして動作する */
    private final boolean freeEdition = getClass().getResource("/free-edition") != null;

    /** 更新通知メッセージ（最新版取得後にセットされる）。管理権限プレイヤーのログイン時に送る */
    private volatile String updateMessage;

    /**
     * Per-player check state keyed by UUID, filled only by trackPlayer; the command handler and
     * packet listener get this same map, so it is a concurrent map.
     */
    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();
    /**
     * Timestamped positions of online players and recently hit mobs, used to rewind a target by
     * latency when measuring reach.
     */
    private final PositionHistory movements = new PositionHistory();
    /**
     * tickPlayer adds 1000 ms here every 20 ticks per tracked player, keyed by input mode.
     */
    private final Statistics statistics = new Statistics();

    private FloodgateApi floodgate;
    private ViolationHandler violationHandler;
    /**
     * These four and violationHandler are replaced by initChecks on every reload, so a reference
     * held elsewhere goes stale; the getters below return the current ones.
     */
    private MovementCheck movementCheck;
    private KillAuraCheck killAuraCheck;
    private VerificationBot verificationBot;
    private CheckListener packetListener;

    /** オンラインプレイヤーのエンティティ ID セット */
    private final Set<Integer> entityIds = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists; copyDefaults then merges bundled defaults
        // into the loaded config and saveConfig writes the merged result back to disk.
        saveDefaultConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();

        // trackPlayer reads this field, so it must be set before any player is tracked below.
        floodgate = FloodgateApi.getInstance();

        // リロード可能な構成成分を初期構築する
        initChecks();

        // プレイヤーの Join / Quit / Teleport / Respawn / WorldChange を処理するリスナーを登録する
        getServer().getPluginManager().registerEvents(this, this);

        // The command handler receives the same players map, so it sees additions and removals as
        // they happen.
        BedrockGuardCommand commandHandler = new BedrockGuardCommand(this, players);
        getCommand("bguard").setExecutor(commandHandler);
        getCommand("bguard").setTabCompleter(commandHandler);

        // 起動時点のオンラインプレイヤーを entityId セットに登録する
        getServer().getOnlinePlayers().forEach(p -> entityIds.add(p.getEntityId()));

        // 既にオンラインの Bedrock プレイヤーを保護対象に加える
        getServer().getOnlinePlayers().forEach(this::trackPlayer);

        // サーバーtick 毎に位置を記録してチェックを実行する
        getServer().getGlobalRegionScheduler().runAtFixedRate(this, task -> {
            // Every online player is visited, tracked or not, because untracked players can still
            // be reach targets and need position history.
            for (Player player : getServer().getOnlinePlayers()) {
                // On Folia an entity may only be touched on its owning region thread, so the tick
                // is handed to the player's own scheduler; elsewhere the global task already runs
                // on the main thread.
                if (usesRegionScheduler) {
                    player.getScheduler().run(this, self -> tickPlayer(player), null);
                } else {
                    tickPlayer(player);
                }
            }
        }, 1L, 1L);

        getLogger().info(Messages.get("enabled") + (freeEdition ? " " + Messages.get("enabled-free", 5) : ""));

        // The callback stores the message in the volatile field so whichever thread later handles
        // joins sees it.
        if (getConfig().getBoolean("update-check")) {
            String version = getPluginMeta().getVersion();
            UpdateChecker.checkLatest(version, release -> {
                updateMessage = freeEdition
                        ? Messages.get("update-free", release.tag(), version, release.url())
                        : Messages.get("update-full", release.tag(), version);
                // The console copy drops § colour codes and the leading [BedrockGuard] tag, since
                // the plugin logger already prefixes the plugin name.
                getLogger().warning(updateMessage.replaceAll("§.", "").replaceFirst("^\\[BedrockGuard\\] ", ""));
            });
        }
    }

    /** 構成パラメータから各チェックマネージャを初期構築する。リロードからも再呼出される */
    private void initChecks() {
        // Messages are reloaded before anything else so text used after a reload comes from the
        // fresh files.
        Messages.load(this);
        // The same new ViolationHandler is passed to both checks below, so they report through one
        // instance.
        violationHandler = new ViolationHandler(this);

        // The logger argument is null unless debug is on.
        movementCheck = new MovementCheck(
                getConfig().getConfigurationSection("checks"),
                violationHandler,
                getConfig().getBoolean("debug") ? getLogger() : null);

        killAuraCheck = new KillAuraCheck(
                this,
                getConfig().getConfigurationSection("checks.killaura"),
                violationHandler);

        verificationBot = new VerificationBot(
                this,
                getConfig().getConfigurationSection("checks.killaura.verification-bot"));

        // On reload the previous packet listener is removed before the new one is added; otherwise
        // both would receive packets and run checks twice.
        if (packetListener != null) {
            PacketEvents.getAPI().getEventManager().unregisterListener(packetListener);
        }
        packetListener = new CheckListener(this, players);
        PacketEvents.getAPI().getEventManager().registerListener(packetListener);
    }

    /** config を読み直して各チェックを再構築する */
    void reloadPlugin() {
        // The config is re-read first so the rebuilt checks see the new values.
        reloadConfig();
        initChecks();
    }

    @Override
    public void onDisable() {
        PacketEvents.getAPI().getEventManager().unregisterListener(packetListener);
        // Clearing the map drops all per-player state; a later enable rebuilds it from the online
        // players.
        players.clear();
    }

    // ─── tick 処理 ───────────────────────────────────────────

    private void tickPlayer(Player player) {
        Location loc = player.getLocation();
        // Recorded before the tracked test so every online player, Bedrock or not, has history for
        // reach rewinding.
        movements.addSample(player.getUniqueId(), System.nanoTime(), loc.getX(), loc.getY(), loc.getZ());

        PlayerData p = players.get(player.getUniqueId());
        if (p == null) return;

        // Runs before the checks so mobs this player recently hit get this tick's position.
        pruneHitTargets(p);

        // 20 tick に 1 回、現在の入力モードに 1000ms を加算して Statistics に記録する
        if (++p.statisticsTicks >= 20) {
            p.statisticsTicks = 0;
            // inputModeSegment keeps only the text after the last '/', so the amount is grouped by
            // input mode alone.
            statistics.addAmount(ClientInfo.inputModeSegment(player, p.platform), 1000L);
        }

        // Movement runs before kill aura on each tick, and both receive the same PlayerData.
        movementCheck.process(player, p);
        killAuraCheck.check(player, p, System.nanoTime());
    }

    /** 期限切れまたは無効になった攻撃対象エンティティを削除し、残りの位置を記録する */
    private void pruneHitTargets(PlayerData p) {
        long now = System.nanoTime();
        // Each value is an expiry in nanoTime set by onAttack; an entry stays while that time has
        // not passed and the entity is valid, and a removed entry also drops its history.
        p.hitTargets.entrySet().removeIf(e -> {
            Entity target = e.getKey();
            if (e.getValue() >= now && target.isValid()) {
                // 有効期限内の間は位置を履歴に記録する
                if (!usesRegionScheduler || getServer().isOwnedByCurrentRegion(target)) {
                    // On Folia the position is read only when this thread owns the target's
                    // region; otherwise this tick records nothing but keeps the entry.
                    Location loc = target.getLocation();
                    movements.addSample(target.getUniqueId(), now, loc.getX(), loc.getY(), loc.getZ());
                }
                return false;
            }
            // Expired or invalid targets lose their history here, so mob positions do not pile up
            // after the five-second window.
            movements.remove(target.getUniqueId());
            return true;
        });
    }

    // ─── ユーティリティ ──────────────────────────────────────

    private static boolean isClassPresent(String name) {
        // Loading the class succeeds only on a Folia server, where this class exists.
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // ─── アクセサ（他クラス向け） ─────────────────────────────

    Statistics getStatistics() {
        return statistics;
    }

    PositionHistory getMovements() {
        return movements;
    }

    VerificationBot getVerificationBot() {
        return verificationBot;
    }

    KillAuraCheck getKillAuraCheck() {
        return killAuraCheck;
    }

    ViolationHandler getViolationHandler() {
        return violationHandler;
    }

    /** プレイヤーの保護データを返す。Bedrock 以外・未保護の場合は null を返す */
    PlayerData getPlayerState(Player player) {
        return players.get(player.getUniqueId());
    }

    /**
     * プレイヤーを Bedrock とみなして保護対象（PlayerData）に登録する。
     * @return false = 無料版の上限超過で登録できなかった場合
     */
    private synchronized boolean trackPlayer(Player player) {
        // Floodgate returns null for Java players, who are never tracked; returning true for them
        // and for already tracked players keeps the free-limit message for real refusals.
        FloodgatePlayer fp = floodgate.getPlayer(player.getUniqueId());
        if (fp == null || players.containsKey(player.getUniqueId())) return true;

        // The free edition admits at most five tracked players; a sixth gets false and stays
        // unchecked until onQuit frees a slot. synchronized keeps this size check and the put
        // below as one step when joins and quits race.
        if (freeEdition && players.size() >= 5) return false;

        var cfg = getConfig().getConfigurationSection("checks.timer");
        // The grace deadline is wall-clock millis three seconds ahead, and the platform text is
        // deviceOs/inputMode, the form ClientInfo splits at its last '/'.
        PlayerData data = new PlayerData(
                new TimerTracker(cfg.getLong("max-ahead-ms"), cfg.getLong("max-lag-ms")),
                // 登録直後 3 秒の猶予
                System.currentTimeMillis() + 3000L,
                fp.getDeviceOs() + "/" + fp.getInputMode(),
                player.getEntityId()
        );
        players.put(player.getUniqueId(), data);
        getLogger().info(Messages.get("tracking",
                player.getName(), fp.getDeviceOs(), fp.getInputMode()));
        return true;
    }

    /** 指定 entityId が現在オンライン中のプレイヤーに対応するかどうか */
    boolean isPlayerEntity(int entityId) {
        // Holds the entity ids of all online players, Bedrock or not, kept by onEnable, onJoin and
        // onQuit.
        return entityIds.contains(entityId);
    }

    // ─── Bukkit イベント ─────────────────────────────────────

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Added before tracking, so refused and Java players still count as player entities.
        entityIds.add(event.getPlayer().getEntityId());
        if (!trackPlayer(event.getPlayer())) {
            getLogger().info(Messages.get("free-limit", event.getPlayer().getName(), 5));
        }
        if (updateMessage != null && event.getPlayer().hasPermission("bedrockguard.admin")) {
            event.getPlayer().sendMessage(updateMessage);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        entityIds.remove(event.getPlayer().getEntityId());
        players.remove(id);
        // The player's own history goes with it; mob histories are dropped separately by
        // pruneHitTargets.
        movements.remove(id);
        // 無料枠が空いたので、上限を超過していて保護されていなかったプレイヤーを必要なぶんだけ昇格する
        if (freeEdition) {
            // The leaving player is excluded because it is still listed online during the quit
            // event; trackPlayer skips tracked and Java players and refuses once five are tracked,
            // so only as many waiting players as there are free slots are promoted.
            getServer().getOnlinePlayers().stream()
                    .filter(p -> !p.getUniqueId().equals(id))
                    .forEach(this::trackPlayer);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        PlayerData p = players.get(event.getPlayer().getUniqueId());
        var cfg = getConfig().getConfigurationSection("checks.nuker");
        // Untracked players, creative players and a disabled nuker section skip the check.
        if (p == null || !cfg.getBoolean("enabled") || event.getPlayer().getGameMode() == GameMode.CREATIVE) {
            return;
        }

        long now = System.nanoTime();
        // Counts are taken before recording, and the +1 is this break; 45 ms is just under one 50
        // ms tick. Example: breaks at 0, 20 and 40 ms give tickCount 3 on the third, flagged if
        // max-per-tick is 2.
        int tickCount = 1 + p.breakWindow.countSince(now - 45_000_000L);
        int secCount = 1 + p.breakWindow.countSince(now - 1_000_000_000L);
        p.breakWindow.addTimestamp(now);
        int maxSec = cfg.getInt("max-per-second");
        if (getConfig().getBoolean("debug")) {
            getLogger().info("[debug] break " + event.getPlayer().getName() + " "
                    + event.getBlock().getType() + " tick=" + tickCount + " /s=" + secCount);
        }
        if (tickCount > cfg.getInt("max-per-tick") || secCount > maxSec) {
            // If more than one break fell in the tick window the per-tick text is used even when
            // it was the per-second limit that triggered; the break is cancelled either way.
            violationHandler.flag(event.getPlayer(), p, "Nuker", 0.5,
                    tickCount > 1 ? Messages.get("detail.nuker-tick", tickCount)
                            : Messages.get("detail.nuker-rate", secCount, maxSec));
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        PlayerData p = players.get(event.getPlayer().getUniqueId());
        var cfg = getConfig().getConfigurationSection("checks.scaffold");
        if (p == null || !cfg.getBoolean("enabled") || event.getPlayer().getGameMode() == GameMode.CREATIVE) {
            return;
        }

        long now = System.nanoTime();
        // Same windows and counting as onBreak, but on placeWindow.
        int tickCount = 1 + p.placeWindow.countSince(now - 45_000_000L);
        int secCount = 1 + p.placeWindow.countSince(now - 1_000_000_000L);
        p.placeWindow.addTimestamp(now);
        Material against = event.getBlockAgainst().getType();
        if (getConfig().getBoolean("debug")) {
            getLogger().info("[debug] place " + event.getPlayer().getName() + " "
                    + event.getBlock().getType() + " against " + against + " tick=" + tickCount + " /s=" + secCount);
        }
        String violation = null;
        // Checks run in order floating, per-tick, per-second, and only the first match is
        // reported, so a floating block placed in a burst reports as floating.
        if (isFloating(event.getBlock())) {
            violation = Messages.get("detail.scaffold-floating");
        } else if (tickCount > cfg.getInt("max-per-tick")) {
            violation = Messages.get("detail.scaffold-tick", tickCount);
        } else if (secCount > cfg.getInt("max-per-second")) {
            violation = Messages.get("detail.scaffold-rate", secCount, cfg.getInt("max-per-second"));
        }
        if (violation != null) {
            violationHandler.flag(event.getPlayer(), p, "Scaffold", 0.5, violation);
            event.setCancelled(true);
        }
    }

    /** 隣接するどのブロックも air（バニラが許容しない宙配置）なら true */
    private static boolean isFloating(Block block) {
        // A single non-air neighbour on any of the six faces rules out floating.
        for (BlockFace face : adjacentFaces) {
            if (!block.getRelative(face).getType().isAir()) return false;
        }
        return true;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        // Only direct melee hits by a player are checked; projectiles and other causes return
        // here.
        if (!(event.getDamager() instanceof Player attacker)
                || event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            return;
        }
        PlayerData p = players.get(attacker.getUniqueId());
        if (p == null || attacker.getGameMode() == GameMode.CREATIVE) return;

        var cfg = getConfig().getConfigurationSection("checks.reach");
        Entity target = event.getEntity();
        int ping = ClientInfo.getEffectivePing(attacker);
        // The result is how far back calculateReach and recordHit look into history; the last
        // argument marks a non-player target.
        long latencyNs = HitboxMath.latencyNanos(ping,
                cfg.getLong("extra-compensation-ms"),
                !(target instanceof Player));

        // Reach is measured, and may flag or cancel, before the hit is logged, so the entry stores
        // the final minimum distance.
        double distance = calculateReach(event, attacker, p, target, cfg, ping, latencyNs);

        // プレイヤー以外の対象は5秒間位置を記録し続ける
        if (!(target instanceof Player)) {
            // tickPlayer records only players, so this five-second expiry makes
            // pruneHitTargets record the mob's position for later hits; each new hit pushes
            // the expiry forward.
            p.hitTargets.put(target, System.nanoTime() + 5_000_000_000L);
        }

        CombatEvents.ViolationEntry entry = new CombatEvents.ViolationEntry(
                System.currentTimeMillis(), target.getName(), distance, ping);
        // The buffer keeps only the ten latest hits, and killAuraCheck receives this same entry
        // object.
        p.recentHits.add(entry);

        killAuraCheck.recordHit(attacker, p, target, latencyNs, entry);

        // プレイヤーへのヒット時は検証ボットに通知する
        if (target instanceof Player) {
            verificationBot.autoVerify(attacker, p);
        }
    }

    /** AABB 最短距離と位置履歴を用いて到達距離を算出・判定する。Bukkit ヒットイベント用 */
    private double calculateReach(EntityDamageByEntityEvent event, Player attacker, PlayerData p,
                                  Entity target, ConfigurationSection cfg, int ping, long latencyNs) {
        double maxDist = cfg.getDouble("max-distance");
        double margin = cfg.getDouble("hitbox-margin");
        Location eye = attacker.getEyeLocation();

        // モブは許可距離を延ばし、実際の hitbox を使う
        double halfWidth = 0.3;
        double height = 1.8;
        // Players use a fixed box of half width 0.3 and height 1.8; other entities use their live
        // bounding box, taking X width for both horizontal axes, and get extra allowed distance.
        if (!(target instanceof Player)) {
            maxDist += cfg.getDouble("mob-extra-distance");
            BoundingBox box = target.getBoundingBox();
            halfWidth = box.getWidthX() / 2.0;
            height = box.getHeight();
        }

        Location loc = target.getLocation();
        // Distance from the eye to the target box grown by margin, at the target's current
        // position.
        double distance = HitboxMath.distanceToExpandedBox(eye.getX(), eye.getY(), eye.getZ(),
                loc.getX(), loc.getY(), loc.getZ(), halfWidth, height, margin);

        // Rewinding by latencyNs asks where the target was when the client saw it; a negative
        // result means no usable history, otherwise the smaller value wins, so lag can only lower
        // the measured reach. Example: current 3.4 and historical 2.9 give 2.9.
        double historical = movements.minDistance(target.getUniqueId(), System.nanoTime() - latencyNs,
                eye.getX(), eye.getY(), eye.getZ(), halfWidth, height, margin);
        if (historical >= 0.0) distance = Math.min(distance, historical);

        // With the check disabled the distance is still measured and returned for the hit log.
        if (cfg.getBoolean("enabled") && distance > maxDist) {
            violationHandler.flag(attacker, p, "Reach", 1.0,
                    Messages.get("detail.reach", distance, maxDist,
                            ping, target.getType().getKey().getKey(),
                            target.getVelocity().setY(0).length()));
            // Only hits on players are cancelled; mob hits are flagged but go through.
            if (cfg.getBoolean("cancel-hit") && target instanceof Player) {
                event.setCancelled(true);
            }
        }
        return distance;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (getConfig().getBoolean("debug")) {
            getLogger().info("[debug] teleport " + event.getPlayer().getName() + " cause=" + event.getCause());
        }
        // Teleports, respawns and world changes all grant the same one-second exemption through
        // grantExemption.
        grantExemption(event.getPlayer(), 1000L);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        grantExemption(event.getPlayer(), 1000L);
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        grantExemption(event.getPlayer(), 1000L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVelocity(PlayerVelocityEvent event) {
        PlayerData p = players.get(event.getPlayer().getUniqueId());
        if (p == null) return;
        if (getConfig().getBoolean("debug")) {
            getLogger().info("[debug] velocity " + event.getPlayer().getName() + " " + event.getVelocity());
        }
        // Velocity changes extend a lighter grace of 1.5 s and, unlike grantExemption, leave
        // pendingReset untouched.
        p.extendGraceLight(1500L);
    }

    private void grantExemption(Player player, long millis) {
        PlayerData p = players.get(player.getUniqueId());
        if (p != null) {
            // pendingReset is set alongside the longer grace for the checks that read it;
            // untracked players are ignored.
            p.pendingReset = true;
            p.extendGrace(millis);
        }
    }
}
