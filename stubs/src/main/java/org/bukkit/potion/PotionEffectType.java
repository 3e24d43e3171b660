/* Stand-in for Bukkit's PotionEffectType: the effects that the plugin asks about. */
package org.bukkit.potion;

public enum PotionEffectType {
    SPEED, LEVITATION, SLOW_FALLING, JUMP_BOOST
}
