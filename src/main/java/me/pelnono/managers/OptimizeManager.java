/*
 * Runs periodic server cleanup whose frequency adapts to measured load: one repeating task removes
 * every dropped item, another removes mobs far from players, and their periods are picked from the
 * 20-second average TPS and the average player ping. Each item-clear run re-reads conditions and
 * recreates both timers with fresh periods, so the schedule follows load over time. The optimizing
 * flag and the two task handles are the shared state; start, stop and reschedule each cancel
 * existing tasks before creating new ones, so at most one of each timer is live.
 */
package me.pelnono.managers;

import java.util.List;

import me.pelnono.Pelnono;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class OptimizeManager {

    // TPS thresholds
    private static final double TPS_LOW_THRESHOLD = 16.0;
    /**
     * Both readings must agree for a band: "bad" needs TPS below 16 and ping above 150 ms, "good"
     * needs TPS at least 19 and ping at most 150 ms; anything else uses the default intervals.
     */
    private static final double TPS_HIGH_THRESHOLD = 19.0;

    // Ping thresholds (ms)
    private static final double PING_HIGH_THRESHOLD = 150.0;

    // Mobs within this many blocks of a player are kept
    private static final int MOB_PLAYER_RADIUS = 50;

    // Intervals in ticks
    // Under bad conditions: run often (every 5 minutes = 6000 ticks)
    // Under good conditions: run rarely (every 20 minutes = 24000 ticks)
    // Default: every 10 minutes (12000 ticks)

    private final Pelnono plugin;
    private final TpsTracker tpsTracker;

    private BukkitTask itemClearTask;
    private BukkitTask mobOptimizeTask;

    /**
     * Checked by each reschedule, so an item run that fires after stopping does not recreate the
     * timers.
     */
    private boolean optimizing = false;

    public OptimizeManager(Pelnono plugin, TpsTracker tpsTracker) {
        this.plugin = plugin;
        this.tpsTracker = tpsTracker;
    }

    /**
     * Calling this while already running is harmless, because scheduling cancels the old timers
     * first.
     */
    public void startOptimization() {
        optimizing = true;
        scheduleAdaptiveTasks();
        plugin.getLogger().info("[Optimize] Adaptive optimization started.");
    }

    public void stopOptimization() {
        optimizing = false;
        cancelTasks();
        plugin.getLogger().info("[Optimize] Adaptive optimization stopped.");
    }

    public boolean isOptimizing() {
        return optimizing;
    }

    private void scheduleAdaptiveTasks() {
        cancelTasks();

        double tps = tpsTracker.getAverageTps(20);
        double ping = tpsTracker.getAveragePingMs();

        long itemClearIntervalTicks = computeItemClearInterval(tps, ping);
        long mobOptimizeIntervalTicks = computeMobOptimizeInterval(tps, ping);

        // Intervals are logged in seconds by dividing ticks by 20, e.g. 6000 ticks becomes 300s.
        plugin.getLogger().info(String.format(
            "[Optimize] TPS=%.1f Ping=%.0fms \u2192 clearing items every %ds, mob checks every %ds",
            tps, ping, itemClearIntervalTicks / 20, mobOptimizeIntervalTicks / 20
        ));

        // Delay and period are equal, so the first clear happens one full interval after start
        // rather than immediately; the task runs on the main server thread.
        itemClearTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            clearDroppedItems();
            // Re-evaluate conditions and reschedule with the new intervals
            rescheduleIfNeeded();
        }, itemClearIntervalTicks, itemClearIntervalTicks);

        mobOptimizeTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            optimizeMobs();
        }, mobOptimizeIntervalTicks, mobOptimizeIntervalTicks);
    }

    private void rescheduleIfNeeded() {
        if (!optimizing) return;

        double tps = tpsTracker.getAverageTps(20);
        double ping = tpsTracker.getAveragePingMs();
        long newItemInterval = computeItemClearInterval(tps, ping);

        // A null handle means the timers were cancelled, so a callback that is already running
        // does not revive them.
        if (itemClearTask != null) {
            // Cancel and reschedule to adapt over time
            cancelTasks();

            itemClearTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                clearDroppedItems();
                rescheduleIfNeeded();
            }, newItemInterval, newItemInterval);

            long mobInterval = computeMobOptimizeInterval(tps, ping);
            mobOptimizeTask = Bukkit.getScheduler().runTaskTimer(plugin, this::optimizeMobs, mobInterval, mobInterval);
        }
    }

    /**
     * Example: TPS 15 with ping 100 ms is neither bad (ping too low) nor good (TPS too low), so
     * this returns the default 12000 ticks, i.e. 10 minutes. With no players online, ping reads 0,
     * so the bad branch cannot be taken then.
     */
    private long computeItemClearInterval(double tps, double ping) {
        // Bad conditions (low TPS and high ping): clear items every 5 minutes
        if (tps < TPS_LOW_THRESHOLD && ping > PING_HIGH_THRESHOLD) {
            return 20L * 60 * 5; // 5 minutes
        }
        // Good conditions: clear less often (20 minutes)
        if (tps >= TPS_HIGH_THRESHOLD && ping <= PING_HIGH_THRESHOLD) {
            return 20L * 60 * 20; // 20 minutes
        }
        // Default: 10 minutes
        return 20L * 60 * 10;
    }

    /**
     * Uses the same bands as item clearing, giving 600, 2400 or 1200 ticks (30 s, 2 min or 1 min).
     */
    private long computeMobOptimizeInterval(double tps, double ping) {
        // Bad conditions: optimize mobs every 30 seconds
        if (tps < TPS_LOW_THRESHOLD && ping > PING_HIGH_THRESHOLD) {
            return 20L * 30;
        }
        // Good conditions: every 2 minutes
        if (tps >= TPS_HIGH_THRESHOLD && ping <= PING_HIGH_THRESHOLD) {
            return 20L * 120;
        }
        // Default: every minute
        return 20L * 60;
    }

    /**
     * Public so the clear command can call it directly; it removes every Item entity in all loaded
     * worlds and returns how many were removed.
     */
    public int clearDroppedItems() {
        int count = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Item) {
                    entity.remove();
                    count++;
                }
            }
        }
        return count;
    }

    private void optimizeMobs() {
        double tps = tpsTracker.getAverageTps(20);
        double ping = tpsTracker.getAveragePingMs();

        // Only cull mobs far from players if server is under pressure
        boolean lowPerformance = tps < TPS_LOW_THRESHOLD && ping > PING_HIGH_THRESHOLD;
        // Uses the same bad-band test as the interval choice, so in default or good conditions the
        // mob task fires but changes nothing.
        if (!lowPerformance) return;

        for (World world : Bukkit.getWorlds()) {
            List<? extends Player> players = world.getPlayers();
            // In a low-performance pass, a world with no players has all of its mobs removed,
            // since none can be near a player.
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Mob mob && !(entity instanceof Player)) {
                    boolean nearPlayer = false;
                    for (Player player : players) {
                        // Compares squared distances against 50 × 50 = 2500 to avoid a square
                        // root; a mob exactly 50 blocks away is kept.
                        if (player.getWorld().equals(world) &&
                                player.getLocation().distanceSquared(mob.getLocation()) <= MOB_PLAYER_RADIUS * MOB_PLAYER_RADIUS) {
                            nearPlayer = true;
                            break;
                        }
                    }
                    if (!nearPlayer) {
                        mob.remove();
                    }
                }
            }
        }
    }

    /**
     * Setting a handle to null is what rescheduleIfNeeded checks to decide whether timers should
     * be recreated.
     */
    private void cancelTasks() {
        if (itemClearTask != null && !itemClearTask.isCancelled()) {
            itemClearTask.cancel();
            itemClearTask = null;
        }
        if (mobOptimizeTask != null && !mobOptimizeTask.isCancelled()) {
            mobOptimizeTask.cancel();
            mobOptimizeTask = null;
        }
    }

    public String getStatus() {
        // Intervals are recomputed from current readings, so they show what the next reschedule
        // would choose, which can differ from the periods of the timers already running.
        if (!optimizing) return "§cDisabled";
        double tps = tpsTracker.getAverageTps(20);
        double ping = tpsTracker.getAveragePingMs();
        long itemSec = computeItemClearInterval(tps, ping) / 20;
        long mobSec = computeMobOptimizeInterval(tps, ping) / 20;
        return String.format("§aEnabled §7| Items every §e%ds §7| Mob checks every §e%ds", itemSec, mobSec);
    }
}
