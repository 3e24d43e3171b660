/*
 * Checks whether a player's real movement follows the knockback velocity the server sent, in
 * stages driven by the caller. startTracking opens one measurement window per player when velocity
 * is sent, updateTracking folds each later movement into running maxima, and tick judges the
 * window once it has expired and enough tick calls have passed. The per-player state lives in
 * PlayerData: lastVelocityState holds at most one open window, velocityTrack groups low-follow
 * results over 20 ticks, and velocityBuffer counts them toward a flag raised through
 * ViolationHandler. expire discards state that was never judged.
 */
package alnoria.bedrockguard;

import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** KB抑制チェック。ノックバック適用直後の実移動が速度ベクトルに追従するかを判定し、抑制なら累積でアラート。 */
final class VelocityCheck {
    private final ViolationHandler violations;
    private final boolean enabled;
    /**
     * Follow ratio below which a judged knockback counts as a low-follow hit.
     */
    private final double minRatio;
    private final double minHorizontal;
    /**
     * Number of low-follow hits velocityBuffer must reach before a flag; each normal follow lowers
     * it by one.
     */
    private final int buffer;
    /**
     * Tick calls required after the window expiry before judging; ticks are only counted once
     * expiry has passed.
     */
    private final int windowTicks;
    private final long proxyWindowMs;  // Pingを取れない場合の追従ウィンドウ
    private final long maxPingMs;      // このPing超は判定スキップ
    private final Logger logger;

    /** 速度適用後〜判定までの追従状態（追従計測窓の始点ベースライン）。 */
    static final class VelocityState {
        final double motionX;
        final double motionY;
        final double motionZ;
        final double horizontal;
        final long startTime;
        final long expiry;
        final boolean ascending;  // 判定時の上昇抑制照合を有効化する加速文脈か

        double horizontalProgress; // 速度方向への射影の最大値
        double verticalProgress;   // Y変位の最大値
        /**
         * Counts tick calls after expiry, compared with windowTicks.
         */
        int ticks;

        VelocityState(Vector vel, long time, long expiry, boolean ascending) {
            this.motionX = vel.getX();
            this.motionY = vel.getY();
            this.motionZ = vel.getZ();
            this.horizontal = Math.hypot(motionX, motionZ);
            this.startTime = time;
            this.expiry = expiry;
            this.ascending = ascending;
        }

    }

    /** 判定tick数を下回った低追従ヒットの集計。bufferはヒット数で消費される。 */
    static final class VelocityTrack {
        double ratio;
        double horizontal;
        /**
         * Starts at 1 because the track is created by the first low-follow hit.
         */
        int count = 1;
        /**
         * Tick calls left before the hits move into velocityBuffer; each advanceTrack call
         * decrements it.
         */
        int ticksLeft = 20;
        long lastTime;

        VelocityTrack(double ratio, double horizontal, long time) {
            this.ratio = ratio;
            this.horizontal = horizontal;
            this.lastTime = time;
        }
    }

    VelocityCheck(ConfigurationSection section, ViolationHandler violations, Logger logger) {
        this.violations = violations;
        this.logger = logger;
        this.enabled = section.getBoolean("enabled");
        this.minRatio = section.getDouble("min-ratio");
        this.buffer = section.getInt("buffer");
        this.minHorizontal = section.getDouble("min-horizontal");
        this.windowTicks = section.getInt("window-ticks");
        this.proxyWindowMs = section.getLong("proxy-window-ms");
        this.maxPingMs = section.getLong("max-ping-ms");
    }

    /** サーバーがknockbackを送った時点の速度を記録し、追従計測窓を開く。 */
    void startTracking(Player player, PlayerData data, PlayerData.Velocity velocity) {
        Vector vel = new Vector(velocity.x(), velocity.y(), velocity.z());
        if (!enabled) return;
        // exemptUntil is compared with wall-clock milliseconds, unlike the nanosecond times used
        // for the window.
        if (System.currentTimeMillis() < data.exemptUntil) return;
        // Knockback with too little horizontal speed gives no usable direction and is not tracked;
        // this keeps state.horizontal at least minHorizontal, the divisor in updateTracking and
        // collides.
        if (Math.hypot(vel.getX(), vel.getZ()) < minHorizontal) return;

        long windowMs;
        if (ClientInfo.isGeyserPresent()) {
            int ping = ClientInfo.getEffectivePing(player);
            // A ping above maxPingMs also drops any window that is already open.
            if (ping > maxPingMs) { data.lastVelocityState = null; return; }
            // For example, a ping of 80 ms gives a 160 ms window, stored below as 160,000,000 ns
            // past the velocity time.
            windowMs = 2L * ping;  // 往復分
        } else {
            windowMs = proxyWindowMs;  // Ping非対応時は固定窓
        }

        Location location = player.getLocation();
        // An exempt situation cancels any open window, and it is checked before the duplicate
        // check below.
        if (MovementCheck.exemptReason(player, snapshot(player)) != null) {
            data.lastVelocityState = null;
            return;
        }
        // 追従計測中の再書き込みを拒否する
        if (data.lastVelocityState != null) return;

        // Ascending context needs an upward component of at least 0.2 and a collision reported at
        // the current location, so motionY is at least 0.2 whenever tick divides by it.
        boolean ascending = vel.getY() >= 0.2 && MovementCheck.hasCollision(
                player.getWorld(), location.getX(), location.getY(), location.getZ());
        data.lastVelocityState = new VelocityState(vel, velocity.time(), velocity.time() + windowMs * 1_000_000L, ascending);
    }

    /** knockback後の移動の速度方向射影を最大値で保持する。 */
    void updateTracking(Player player, PlayerData data, PlayerData.Position position, double deltaX, double deltaY, double deltaZ) {
        VelocityState state = data.lastVelocityState;
        // Only movements stamped after the velocity time count toward the window.
        if (state == null || position.time() <= state.startTime) return;
        // 例外状態または速度方向にブロック衝突があれば計測自体を破棄
        if (MovementCheck.exemptReason(player, position) != null || collides(player, position, state)) {
            data.lastVelocityState = null;
            return;
        }
        // Projects the movement onto the unit knockback direction; progress starts at 0, so
        // backward movement leaves it at 0. Example: motion (0.4, 0.3) with delta (0.2, 0.1) gives
        // (0.08+0.03)/0.5 = 0.22.
        state.horizontalProgress = Math.max(state.horizontalProgress, (deltaX * state.motionX + deltaZ * state.motionZ) / state.horizontal);
        // Y変位の最大値も同時に捕捉
        state.verticalProgress = Math.max(state.verticalProgress, deltaY);
    }

    /** 最大追従ratioを評価し、抑制なら判定tick数ぶんの低追従ヒットとして集計する。 */
    void tick(Player player, PlayerData data, long now) {
        // Low-follow groups advance on every call, even when no window is open.
        advanceTrack(player, data, now);

        VelocityState state = data.lastVelocityState;
        // Before the expiry time nothing is judged and no ticks are counted.
        if (state == null || now <= state.expiry) return;
        if (++state.ticks < windowTicks) return;

        // The window is cleared before the remaining checks, so a skipped or exempt result still
        // discards it.
        data.lastVelocityState = null;
        if (player.isDead() || data.teleports.isPending()) return;  // 例外状態は判定しない
        PlayerData.Position position = snapshot(player);
        if (MovementCheck.exemptReason(player, position) != null || collides(player, position, state)) return;
        // 速度のY成分を超える上方向変位があれば判定しない
        if (state.verticalProgress > Math.max(state.motionY, 0) + 0.01) return;
        // kb適用後に攻撃していれば判定しない
        if (data.lastAttack > state.startTime) return;

        // The ratio comes from AimMath.elevationSlope, applied to the knockback direction and the
        // maximum forward progress.
        double ratio = AimMath.elevationSlope(state.motionX, state.motionZ, state.horizontalProgress);
        // 上昇文脈では縦方向の追従率も加味し、小さい方を採用
        if (state.ascending) ratio = Math.min(ratio, state.verticalProgress / state.motionY);
        // Debug output is written only when a logger was supplied.
        if (logger != null) {
            logger.info(String.format(Locale.ROOT, "[debug] velocity %s ratio=%.2f h=%.3f/%.3f dy=%.3f/%.3f",
                    player.getName(), ratio, state.horizontalProgress, state.horizontal,
                    state.verticalProgress, state.motionY));
        }
        if (ratio < minRatio) {
            VelocityTrack track = data.velocityTrack;
            // The first low-follow hit opens a 20-tick group; later hits inside it raise count and
            // keep the latest ratio and speed for the alert detail.
            if (track == null) data.velocityTrack = new VelocityTrack(ratio, state.horizontal, now);
            else {
                track.count++;
                track.ratio = ratio;
                track.horizontal = state.horizontal;
            }
        } else {
            // 正常に追従したヒットでバッファを1減らす
            data.velocityBuffer = Math.max(0, data.velocityBuffer - 1);
        }
    }

    /** 低追従ヒットの継続を確認し、判定tick数でヒット数を消費しbuffer到達でアラート。 */
    private void advanceTrack(Player player, PlayerData data, long now) {
        VelocityTrack track = data.velocityTrack;
        if (track == null) return;
        // A gap of more than 0.5 s (500,000,000 ns) between calls drops the group without adding
        // its hits.
        if (now - track.lastTime > 500_000_000L) {
            data.velocityTrack = null;
            return;
        }
        track.lastTime = now;
        // After 20 calls the group closes and its hits go into velocityBuffer. Example with buffer
        // 3: a buffer of 1 plus a group of 2 hits reaches 3, flags with 1.0 VL and resets to 0.
        if (--track.ticksLeft > 0) return;

        data.velocityTrack = null;
        data.velocityBuffer += track.count;
        if (data.velocityBuffer >= buffer) {
            data.velocityBuffer = 0;
            violations.flag(player, data, "Velocity", 1.0,
                    Messages.get("detail.velocity", track.ratio * 100, track.horizontal, ClientInfo.getEffectivePing(player), ClientInfo.withInputMode(player, data.platform), ClientInfo.serverVersion()));
        }
    }

    /** 判定されなかった速度/追従状態の期限切れ回収。 */
    void expire(Player player, PlayerData data, long now) {
        VelocityState state = data.lastVelocityState;
        // Unjudged windows are dropped 2 s after expiry, and groups after the same 0.5 s gap that
        // advanceTrack uses.
        if (state != null && now - state.expiry > 2_000_000_000L) data.lastVelocityState = null;
        VelocityTrack track = data.velocityTrack;
        if (track != null && now - track.lastTime > 500_000_000L) data.velocityTrack = null;
    }

    private static PlayerData.Position snapshot(Player player) {
        Location location = player.getLocation();
        // The live location stamped with the current nano time, used where no movement position is
        // at hand.
        return new PlayerData.Position(location.getX(), location.getY(), location.getZ(), System.nanoTime());
    }

    /** 速度方向へ水平速度+0.3だけ掃いた範囲にブロック衝突があるか。 */
    private static boolean collides(Player player, PlayerData.Position position, VelocityState state) {
        // A 0.6-wide player box from 0.01 to 1.8 above the feet, stretched along the knockback
        // direction by speed plus 0.3. For example, horizontal 0.4 stretches it 0.7 blocks, split
        // between X and Z by the unit direction, and negative components extend the minimum side.
        double reach = state.horizontal + 0.3;
        BoundingBox box = new BoundingBox(position.x() - 0.3, position.y() + 0.01, position.z() - 0.3,
                position.x() + 0.3, position.y() + 1.8, position.z() + 0.3)
                .expandDirectional(
                        state.motionX / state.horizontal * reach,
                        // 上昇文脈のみ上方向にも速度Y成分+0.3だけ掃く
                        state.ascending ? state.motionY + 0.3 : 0.0,
                        state.motionZ / state.horizontal * reach);
        return player.getWorld().hasCollisionsIn(box);
    }
}
