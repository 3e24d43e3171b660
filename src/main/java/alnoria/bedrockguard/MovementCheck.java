/*
 * Replays each player's queued movement events to check horizontal speed, vertical flight and
 * hovering, and delegates knockback events to VelocityCheck. process drains the queue in order, so
 * positions and tick markers arriving together are judged in sequence; checkMove uses the previous
 * position and vertical delta saved in PlayerData, and hover is checked only on ticks with no
 * position. Exemptions, the grace counter, violation buffers and the last safe ground location all
 * live in PlayerData and are shared by the checks. A setback teleports to that ground location,
 * clears the remaining events and sets pendingReset, so the next position only re-anchors the
 * stored state.
 */
package alnoria.bedrockguard;

import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

/** Vol, vitesse et velocity : traite la file d'événements de chaque joueur. */
final class MovementCheck {

    /**
     * Thresholds are read once from the configuration section; the speed and fly parts are
     * switched on and off separately.
     */
    private final boolean speedEnabled;
    private final boolean speedSetback;
    private final boolean flyEnabled;
    private final boolean flySetback;
    private final double maxPerTick;
    private final double buffer;
    private final double flyTolerance;
    private final int hoverTicks;
    private final VelocityCheck velocity;
    private final Logger logger;
    private final ViolationHandler flagger;

    MovementCheck(ConfigurationSection config, ViolationHandler flagger, Logger logger) {
        this.flagger = flagger;
        // Velocity settings come from their own subsection and reuse the same flagger and logger.
        this.velocity = new VelocityCheck(config.getConfigurationSection("velocity"), flagger, logger);
        this.logger = logger;
        speedEnabled = config.getBoolean("speed.enabled");
        maxPerTick = config.getDouble("speed.max-per-tick");
        buffer = config.getDouble("speed.buffer");
        speedSetback = config.getBoolean("speed.setback");
        flyEnabled = config.getBoolean("fly.enabled");
        flyTolerance = config.getDouble("fly.tolerance");
        hoverTicks = config.getInt("fly.hover-ticks");
        flySetback = config.getBoolean("fly.setback");
    }

    /** Vide la file d'événements du joueur et lance les checks correspondants. */
    void process(Player player, PlayerData data) {
        PlayerData.PlayerEvent event;
        // Tells a tick marker whether any position was processed since the previous marker.
        boolean movedThisTick = false;
        while ((event = data.events.poll()) != null) {
            switch (event) {
                case PlayerData.Position position -> {
                    checkMove(player, data, position);
                    movedThisTick = true;
                }
                // The marker closes a tick: velocity is advanced, hover is tested only when no
                // position arrived, and the flag is reset for the next tick.
                case PlayerData.TickEvent tick -> {
                    velocity.tick(player, data, tick.time());
                    if (!movedThisTick) {
                        checkHover(player, data); // aucun mouvement ce tick : flottait-il ?
                    }
                    movedThisTick = false;
                }
                case PlayerData.Velocity vel -> velocity.startTracking(player, data, vel);
                // A marker forces the next position to only re-anchor state and drops the stored
                // velocity state.
                case PlayerData.Marker ignored -> {
                    data.pendingReset = true;
                    data.lastVelocityState = null;
                }
            }
        }
        // Runs after the queue is drained, even when it was empty, using the current time.
        velocity.expire(player, data, System.nanoTime());
    }

    /**
     * Setback sets pendingReset, so the position after a teleport is stored without being compared
     * to the one before it.
     */
    private void checkMove(Player player, PlayerData data, PlayerData.Position position) {
        if (data.pendingReset) {
            data.pendingReset = false; // première position après un reset : pas de delta significatif
            updateState(data, position, 0);
            return;
        }

        double deltaX = position.x() - data.lastX;
        double deltaY = position.y() - data.lastY;
        double deltaZ = position.z() - data.lastZ;
        // Velocity tracking sees every delta, including exempted moves, before any speed or fly
        // decision.
        velocity.updateTracking(player, data, position, deltaX, deltaY, deltaZ);

        World world = player.getWorld();
        // Ground is a collision in a thin box under the feet, not the client's own on-ground
        // claim.
        boolean onGround = hasCollision(world, position.x(), position.y(), position.z());
        String exemption = exemptionFor(player, data, position);
        boolean exempted = exemption != null;

        if (logger != null) {
            logger.info(String.format(Locale.ROOT,
                    "[debug] %s (%.2f %.2f %.2f) dx=%.3f dy=%.3f dz=%.3f ground=%s air=%d exempt=%s",
                    player.getName(), position.x(), position.y(), position.z(),
                    deltaX, deltaY, deltaZ, onGround, data.airTicks, exemption));
        }

        // An exempted move counts as grounded, so air and hover counters restart after any
        // exemption.
        if (exempted || onGround) {
            data.airTicks = 0;
            data.hoverTicks = 0;
        } else {
            data.airTicks++;
        }

        // The speed check runs only on moves that are not exempt, grounded moves included.
        if (!exempted && speedEnabled) {
            checkSpeed(player, data, Math.hypot(deltaX, deltaZ), position);
        }
        // The fly check waits for a second consecutive airborne move, so the first tick of a jump
        // is never judged.
        if (!exempted && flyEnabled && data.airTicks >= 2) {
            checkFly(player, data, deltaY);
        }
        // pendingReset is tested again because a setback earlier in this call sets it; the
        // position that caused the setback must not become the new safe spot.
        if (onGround && !exempted && !data.pendingReset) {
            data.lastLocation = new Location(world, position.x(), position.y(), position.z());
        }
        // The state is updated even after a setback, but the pendingReset set there makes the next
        // position only re-anchor it.
        updateState(data, position, deltaY);
    }

    /** Vitesse : vrai mouvement horizontal au-delà du maximum possible. */
    private void checkSpeed(Player player, PlayerData data, double horizontal, PlayerData.Position position) {
        // potionAmplifier returns -1 without Speed, so speedMultiplier is given -1 when there is
        // no effect.
        double limit = maxPerTick * MotionMath.speedMultiplier(potionAmplifier(player, PotionEffectType.SPEED));
        Material belowBlock = player.getWorld().getBlockAt(
                floorToBlock(position.x()), floorToBlock(position.y() - 0.5), floorToBlock(position.z())).getType();
        // Ice under the feet raises the limit: a maxPerTick of 0.3 becomes 0.78 before any potion
        // factor.
        if (Tag.ICE.isTagged(belowBlock)) {
            limit *= 2.6;
        }
        // Only the excess accumulates: with limit 0.3 and buffer 0.5, three moves of 0.5 add 0.2
        // each and the third (0.6) flags, then the buffer restarts at zero.
        if (horizontal > limit) {
            data.speedBuffer += horizontal - limit;
            if (data.speedBuffer > buffer) {
                flagger.flag(player, data, "Speed", 1,
                        Messages.get("detail.speed", horizontal, limit));
                data.speedBuffer = 0;
                if (speedSetback) {
                    setback(player, data);
                }
            }
        } else {
            // Each legal move removes 0.02, so the same 0.6 of excess takes 30 clean moves to
            // drain.
            data.speedBuffer = Math.max(0, data.speedBuffer - 0.02); // récupération lente
        }
    }

    /** Vol : monte en l'air alors que la courbe d'apesanteur l'impose descendant. */
    private void checkFly(Player player, PlayerData data, double deltaY) {
        // Upper bound for this tick's rise, computed from last tick's vertical delta plus the
        // configured tolerance.
        double maxY = MotionMath.nextVerticalVelocity(data.lastDeltaY);
        if (deltaY > maxY + flyTolerance) {
            data.flyBuffer += 1;
            // Three excess rises flag; each normal move removes 0.25, so after one excess rise
            // four normal moves return the buffer to zero.
            if (data.flyBuffer >= 3) {
                flagger.flag(player, data, "Fly", 1,
                        Messages.get("detail.fly", deltaY, maxY, data.airTicks));
                data.flyBuffer = 0;
                if (flySetback) {
                    setback(player, data);
                }
            }
        } else {
            data.flyBuffer = Math.max(0, data.flyBuffer - 0.25);
        }
    }

    /** Aucun mouvement sur le tick : compte les ticks passés en l'air sans
     *  exemption et signale un vol stationnaire au-delà de hoverTicks. */
    private void checkHover(Player player, PlayerData data) {
        // Skipped while a reset is pending, since the stored state is not yet anchored.
        if (!flyEnabled || data.pendingReset) {
            return;
        }
        Location location = player.getLocation();
        PlayerData.Position here = new PlayerData.Position(
                location.getX(), location.getY(), location.getZ(), System.nanoTime());
        // exemptionFor has side effects: an exemption here refills the grace counter, and a
        // non-exempt call consumes one grace move.
        if (exemptionFor(player, data, here) != null
                || hasCollision(player.getWorld(), here.x(), here.y(), here.z())) {
            data.hoverTicks = 0;
            return;
        }
        // A hovering tick counts as zero vertical speed, so the next airborne move's fly bound is
        // computed from rest.
        data.lastDeltaY = 0; // pas de déplacement vertical ce tick
        // With hover-ticks 20, twenty consecutive motionless airborne ticks flag, then the count
        // restarts at zero.
        if (++data.hoverTicks >= hoverTicks) {
            flagger.flag(player, data, "Fly", 1, Messages.get("detail.hover", data.hoverTicks));
            data.hoverTicks = 0;
            if (flySetback) {
                setback(player, data);
            }
        }
    }

    /** Raison d'exemption du mouvement courant, null si le contrôle s'applique.
     *  Après une exemption, les 10 vérifications suivantes restent exemptées (« grâce »). */
    private String exemptionFor(Player player, PlayerData data, PlayerData.Position position) {
        // While the command-set grace time has not passed, the reason is "delay" and the per-tick
        // exemption tests are skipped.
        String reason = System.currentTimeMillis() < data.graceUntil ? "delay" : exemptReason(player, position);
        if (reason != null) {
            // Every exempt call refills the counter, so the 10 grace moves are counted from the
            // last exempt move, not the first.
            data.graceMoves = 10;
            return reason;
        }
        // The first test keeps the counter from going below zero; with graceMoves 1 the call
        // returns "grâce" and leaves 0, and the next returns null.
        return data.graceMoves > 0 && data.graceMoves-- > 0 ? "grâce" : null;
    }

    /** Pourquoi le joueur échappe au contrôle de mouvement ce tick, null si aucun. */
    static String exemptReason(Player player, PlayerData.Position position) {
        // Chunk coordinates are block coordinates shifted right by 4, so x = -0.5 floors to block
        // -1 and chunk -1.
        if (!player.getWorld().isChunkLoaded(floorToBlock(position.x()) >> 4, floorToBlock(position.z()) >> 4)) {
            return "chunk not loaded";
        }
        // Tests run in a fixed order and the first match is the reported reason; the order affects
        // only the debug text.
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            return "game mode";
        }
        if (player.isFlying()) {
            return "allowed flight";
        }
        if (player.isGliding()) {
            return "elytra";
        }
        if (player.isRiptiding()) {
            return "riptide";
        }
        if (player.isInsideVehicle()) {
            return "vehicle";
        }
        if (player.isDead()) {
            return "dead";
        }
        // Water and lava share one reason.
        if (player.isInWater() || player.isInLava()) {
            return "liquid";
        }
        if (player.isClimbing()) {
            return "climbing";
        }
        if (player.isInPowderedSnow()) {
            return "powder snow";
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            return "levitation";
        }
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            return "slow falling";
        }
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            return "jump boost";
        }
        // The block scan runs last, only when no player state already exempts the move.
        if (touchesSpecialBlock(player.getWorld(), position)) {
            return "special block";
        }
        return null;
    }

    /**
     * Scans 3 blocks in X and Z and 4 in Y, from one below the feet to two above: at x = 10.5 the
     * columns are 9 to 11.
     */
    private static boolean touchesSpecialBlock(World world, PlayerData.Position position) {
        for (int x = floorToBlock(position.x() - 1); x <= floorToBlock(position.x() + 1); x++) {
            for (int y = floorToBlock(position.y() - 1); y <= floorToBlock(position.y() + 2); y++) {
                for (int z = floorToBlock(position.z() - 1); z <= floorToBlock(position.z() + 1); z++) {
                    Material material = world.getBlockAt(x, y, z).getType();
                    if (material == Material.SLIME_BLOCK
                            || material == Material.HONEY_BLOCK
                            || material == Material.COBWEB
                            || material == Material.SCAFFOLDING
                            || material == Material.BUBBLE_COLUMN
                            || material == Material.POWDER_SNOW
                            || material == Material.SWEET_BERRY_BUSH
                            || Tag.BEDS.isTagged(material) // rebonds de lit
                            || Tag.CLIMBABLE.isTagged(material)) { // échelles, lianes
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static boolean hasCollision(World world, double x, double y, double z) {
        // petite boîte sous les pieds : ±0.299 en X/Z, de -0.1 à +0.01 en Y
        BoundingBox box = new BoundingBox(x - 0.299, y - 0.1, z - 0.299, x + 0.299, y + 0.01, z + 0.299);
        // Any collision in the box counts, so standing on a block edge with part of the 0.598-wide
        // box over it is ground.
        return world.hasCollisionsIn(box);
    }

    /** Recale le joueur sur sa dernière position au sol, conserve l'orientation
     *  courante. Le delta qui suit est ignoré via pendingReset. */
    private void setback(Player player, PlayerData data) {
        // Without a recorded ground location no teleport is made, though the flag is already
        // raised.
        if (data.lastLocation == null) {
            return;
        }
        // The stored location is cloned so changing yaw and pitch does not alter the saved safe
        // spot.
        Location target = data.lastLocation.clone();
        target.setYaw(player.getLocation().getYaw());
        target.setPitch(player.getLocation().getPitch());
        data.pendingReset = true;
        // Queued events were measured from the position before the teleport, so they are dropped
        // instead of replayed.
        data.events.clear(); // les événements en attente sont obsolètes
        data.extendGrace(500);
        // The teleport is asynchronous; pendingReset and grace already cover the positions that
        // arrive before it completes.
        player.teleportAsync(target);
    }

    /**
     * Stores the position and the vertical delta that the next move and fly check are compared
     * against.
     */
    private static void updateState(PlayerData data, PlayerData.Position position, double deltaY) {
        data.lastX = position.x();
        data.lastY = position.y();
        data.lastZ = position.z();
        data.lastDeltaY = deltaY;
    }

    private static int potionAmplifier(Player player, PotionEffectType type) {
        PotionEffect effect = player.getPotionEffect(type);
        return effect == null ? -1 : effect.getAmplifier();
    }

    /**
     * Math.floor before the cast rounds negatives down: -0.5 gives block -1, where a plain cast
     * would give 0.
     */
    private static int floorToBlock(double coordinate) {
        return (int) Math.floor(coordinate);
    }
}
