/* Stand-in for Bukkit's PotionEffect. */
package org.bukkit.potion;

/**
 * No getDuration here, only duration(), unlike Bukkit.
 */
public record PotionEffect(PotionEffectType type, int duration, int amplifier) {

    public PotionEffectType getType() {
        return type;
    }

    public int getAmplifier() {
        return amplifier;
    }
}
