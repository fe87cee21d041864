// Stand-in for a Paper server (the host of the Bukkit API stand-in), written for Simple Eco; not a real server.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Runs timer tasks when the server advances a tick.
 */
public class StandInScheduler implements BukkitScheduler {
    private static final class Task {
        final Plugin plugin;
        final Runnable body;
        final long period;
        long nextTick;

        Task(Plugin plugin, Runnable body, long nextTick, long period) {
            this.plugin = plugin;
            this.body = body;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    @Override
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below 1 repeats every tick, where Bukkit runs a negative period once.
        tasks.add(new Task(plugin, task, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    void tick() {
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.nextTick > currentTick) continue;
            task.nextTick = currentTick + task.period;
            task.body.run();
        }
    }
}
