/* Stand-in for Bukkit's PlayerTeleportEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Holds no from or to location, unlike Bukkit's.
 */
public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {

    public enum TeleportCause { PLUGIN, COMMAND, UNKNOWN }

    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, TeleportCause cause) {
        super(player);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }
}
