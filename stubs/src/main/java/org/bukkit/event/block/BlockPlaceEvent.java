/* Stand-in for Bukkit's BlockPlaceEvent, fired once the block stands in the world. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Bukkit's also gives the item, hand, build permission and replaced state.
 */
public class BlockPlaceEvent extends Event implements Cancellable {

    private final Block placed;
    private final Block against;
    private final Player player;

    public BlockPlaceEvent(Block placed, Block against, Player player) {
        this.placed = placed;
        this.against = against;
        this.player = player;
    }

    public Block getBlock() {
        return placed;
    }

    public Block getBlockAgainst() {
        return against;
    }

    public Player getPlayer() {
        return player;
    }
}
