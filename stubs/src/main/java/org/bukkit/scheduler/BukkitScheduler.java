// Stand-in of the Bukkit API (no registry serves it): runs repeating tasks on the server thread,
// counted in ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /** The first run comes delay ticks from now, then one every period ticks. */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask created = new BukkitTask(plugin, task, currentTick + delay, period);
        tasks.add(created);
        return created;
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(BukkitTask::cancel);
    }

    /**
     * Runs the tasks due on the next tick. A task cancelled by one that runs before it is skipped;
     * one created during the tick waits for its own delay.
     */
    public void tick() {
        currentTick++;
        for (BukkitTask task : List.copyOf(tasks)) {
            if (!task.isCancelled() && task.nextTick <= currentTick) {
                task.nextTick += task.period;
                task.task.run();
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
