/* Stand-in for Paper's EntityScheduler: tasks that follow one entity, run by the stand-in Server's
 * tick; once the entity has left, the retired callback runs instead. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public class EntityScheduler {

    private final Entity entity;

    public EntityScheduler(Entity entity) {
        this.entity = entity;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 1);
    }

    /** Null when the entity has already left, as Paper answers. */
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        return entity.isValid() ? Bukkit.getServer().schedule(entity, task, retired, delayTicks, 0) : null;
    }
}
