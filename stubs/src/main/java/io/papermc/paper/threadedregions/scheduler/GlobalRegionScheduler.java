/* Stand-in for Paper's GlobalRegionScheduler; the stand-in Server's tick runs its tasks. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class GlobalRegionScheduler {

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        // Zero delay or period is accepted here; Paper rejects both.
        return Bukkit.getServer().schedule(null, task, null, initialDelayTicks, periodTicks);
    }

    public void execute(Plugin plugin, Runnable run) {
        Bukkit.getServer().schedule(null, task -> run.run(), null, 1, 0);
    }
}
