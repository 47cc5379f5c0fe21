// Stand-in for Bukkit's BukkitScheduler: tasks due at a tick run in the order they were
// scheduled; a delay below 1 means the next tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, -1); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, task, Bukkit.getServer().getCurrentTick() + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask t : tasks) if (t.getOwner() == plugin) t.cancel();
    }

    /** Runs the tasks due at this tick. */
    public void tick(long tick) {
        for (BukkitTask t : new ArrayList<>(tasks)) {
            if (t.isCancelled() || t.nextRun > tick) continue;
            if (t.period > 0) t.nextRun = tick + t.period; else t.cancel();
            try {
                t.run();
            } catch (RuntimeException e) {
                Bukkit.getServer().print("[WARNING] Task of " + t.getOwner().getName() + " threw " + e);
                e.printStackTrace();
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
