/* Stand-in for Bukkit's Material: the block types that the plugin names and that runs set. */
package org.bukkit;

public enum Material {
    AIR(false), STONE(true), DIRT(true), ICE(true), PACKED_ICE(true), BLUE_ICE(true), WATER(false), LAVA(false),
    SLIME_BLOCK(true), HONEY_BLOCK(true), COBWEB(false), SCAFFOLDING(false), BUBBLE_COLUMN(false),
    POWDER_SNOW(false), SWEET_BERRY_BUSH(false), LADDER(false), VINE(false), RED_BED(true);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** Whether the block's full cube stops movement. */
    public boolean isSolid() {
        return solid;
    }
}
