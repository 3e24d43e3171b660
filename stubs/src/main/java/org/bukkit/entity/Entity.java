/* Stand-in for Bukkit's Entity: id from the server's counter, position, velocity and a hitbox by type. */
package org.bukkit.entity;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * A class here; Bukkit's Entity is an interface.
 */
public class Entity {

    private final int entityId = Bukkit.getServer().nextEntityId();
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private final String name;
    private final EntityScheduler scheduler = new EntityScheduler(this);
    private volatile Location location;
    private volatile Vector velocity = new Vector();
    private volatile boolean valid = true;

    public Entity(EntityType type, String name, Location location) {
        this.type = type;
        this.name = name;
        this.location = location.clone();
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    /**
     * Only stored; nothing here moves the entity by it, as the server's ticks would.
     */
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    /**
     * Always the standing size; Bukkit's box shrinks for poses such as sneaking or swimming.
     */
    public BoundingBox getBoundingBox() {
        double half = type.width / 2;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half,
                location.getX() + half, location.getY() + type.height, location.getZ() + half);
    }

    public EntityScheduler getScheduler() {
        return scheduler;
    }

    public boolean isValid() {
        return valid;
    }

    /** Host: the entity leaves the world. */
    public void remove() {
        valid = false;
    }

    /** Host: the server moves the entity, as a client's movement does; no event is fired. */
    public void moveTo(Location location) {
        this.location = location.clone();
    }
}
