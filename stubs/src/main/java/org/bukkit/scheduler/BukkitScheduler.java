// Stand-in for the Bukkit server API, written from what Simple Eco calls; not the real Bukkit.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Runs plugin tasks on server ticks.
 */
public interface BukkitScheduler {
    /** Runs the task after delay ticks, then every period ticks. */
    void runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    void cancelTasks(Plugin plugin);
}
