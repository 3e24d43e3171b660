/* Stand-in for Paper's ScheduledTask. */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {

    void cancel();
}
