/* Stand-in for Bukkit's World: every block is AIR until the host sets it, and every chunk is loaded. */
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.util.BoundingBox;

public class World {

    private final Map<Block, Material> blocks = new ConcurrentHashMap<>();

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(Block block) {
        return blocks.getOrDefault(block, Material.AIR);
    }

    public void setType(Block block, Material type) {
        blocks.put(block, type);
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return true;
    }

    /** True where the cube of a solid block overlaps the box. */
    public boolean hasCollisionsIn(BoundingBox box) {
        for (int x = (int) Math.floor(box.getMinX()); x <= Math.floor(box.getMaxX()); x++) {
            for (int y = (int) Math.floor(box.getMinY()); y <= Math.floor(box.getMaxY()); y++) {
                for (int z = (int) Math.floor(box.getMinZ()); z <= Math.floor(box.getMaxZ()); z++) {
                    if (getBlockAt(x, y, z).getType().isSolid()
                            && box.overlaps(new BoundingBox(x, y, z, x + 1, y + 1, z + 1))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
