/* Stand-in for Bukkit's Player: a connected player whose states come from the host and the blocks at its feet. */
package org.bukkit.entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends Entity implements CommandSender {

    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile int ping;
    private volatile boolean op, flying, gliding;
    private volatile double health = 20.0;

    public Player(String name, Location location) {
        super(EntityType.PLAYER, name, location);
    }

    public int getPing() {
        return ping;
    }

    /** Host: the latency the server measures for this connection. */
    public void setPing(int ping) {
        this.ping = ping;
    }

    /** The protocol of the server's own version, which Geyser speaks for Bedrock clients too. */
    public int getProtocolVersion() {
        return 769;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    /**
     * Eyes always sit 1.62 above the feet; Bukkit lowers them when sneaking or swimming.
     */
    public Location getEyeLocation() {
        Location feet = getLocation();
        return new Location(feet.getWorld(), feet.getX(), feet.getY() + 1.62, feet.getZ(), feet.getYaw(), feet.getPitch());
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    public boolean isGliding() {
        return gliding;
    }

    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    /** The stand-in has no tridents. */
    public boolean isRiptiding() {
        return false;
    }

    /** The stand-in has no vehicles. */
    public boolean isInsideVehicle() {
        return false;
    }

    public boolean isDead() {
        return health <= 0;
    }

    /**
     * Any value is taken; Bukkit throws for health below zero or above the maximum.
     */
    public void setHealth(double health) {
        this.health = health;
    }

    private Material feetBlock() {
        Location feet = getLocation();
        return getWorld().getBlockAt((int) Math.floor(feet.getX()), (int) Math.floor(feet.getY()),
                (int) Math.floor(feet.getZ())).getType();
    }

    /**
     * Only the block at the feet counts; Bukkit also finds water in waterlogged blocks around the
     * body.
     */
    public boolean isInWater() {
        Material feet = feetBlock();
        return feet == Material.WATER || feet == Material.BUBBLE_COLUMN;
    }

    public boolean isInLava() {
        return feetBlock() == Material.LAVA;
    }

    public boolean isClimbing() {
        return Tag.CLIMBABLE.isTagged(feetBlock());
    }

    public boolean isInPowderedSnow() {
        return feetBlock() == Material.POWDER_SNOW;
    }

    public void addPotionEffect(PotionEffect effect) {
        // Replaces any effect of the same type; Bukkit merges it with one already running.
        effects.put(effect.getType(), effect);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Every permission of the plugin defaults to op. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[to " + getName() + "] " + message.replaceAll("§.", ""));
    }

    /** Host: every message this player was sent, in order. */
    public List<String> getMessages() {
        return messages;
    }

    /**
     * Completes at once here; Paper's future may complete on a later tick.
     */
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        return CompletableFuture.completedFuture(teleport(location));
    }

    public boolean teleport(Location location) {
        return Bukkit.getServer().teleport(this, location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }
}
