/* Stand-in for Bukkit's Event. The stand-in PluginManager keeps the handlers itself, so the handler
 * list is only there for subclasses that declare one. */
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {

    private boolean cancelled;

    public HandlerList getHandlers() {
        return null;
    }

    /** Runs the handlers; false when a Cancellable event ends cancelled. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable cancellable && cancellable.isCancelled());
    }

    /** The cancel flag that the Cancellable subclasses share. */
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
