/* Stand-in for Bukkit's EntityType, with each type's hitbox size. */
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum EntityType {
    PLAYER(0.6, 1.8), ZOMBIE(0.6, 1.95);

    final double width, height;

    EntityType(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public NamespacedKey getKey() {
        return new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT));
    }
}
