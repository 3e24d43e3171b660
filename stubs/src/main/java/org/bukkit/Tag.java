/* Stand-in for Bukkit's Tag: the block groups that the plugin asks about. */
package org.bukkit;

import java.util.EnumSet;

public interface Tag<T> {

    Tag<Material> ICE = EnumSet.of(Material.ICE, Material.PACKED_ICE, Material.BLUE_ICE)::contains;
    Tag<Material> BEDS = EnumSet.of(Material.RED_BED)::contains;
    Tag<Material> CLIMBABLE = EnumSet.of(Material.LADDER, Material.VINE, Material.SCAFFOLDING)::contains;

    boolean isTagged(T item);
}
