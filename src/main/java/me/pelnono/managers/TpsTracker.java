/*
 * Estimates server tick rate from wall-clock time: a timer meant to fire every 20 ticks records
 * how many milliseconds actually passed, converts that to ticks per second, and keeps the last 60
 * readings in a deque. Readers get the newest reading, averages over recent readings, average
 * player ping and colour-coded text.
 */
package me.pelnono.managers;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;

import me.pelnono.Pelnono;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class TpsTracker {

    /**
     * At full speed 20 ticks is one second, so each sample covers one nominal second and an
     * average over N samples spans N seconds.
     */
    private static final int SAMPLE_INTERVAL_TICKS = 20; // 1 second
    private static final int MAX_SAMPLES = 60; // keep up to 60 seconds of history

    private final Pelnono plugin;
    private final Deque<Double> tpsSamples = new ArrayDeque<>();
    private BukkitTask task;
    /**
     * Set at construction, so the first sample measures from construction to the first timer run,
     * which includes the 20-tick start delay.
     */
    private long lastPollTime = System.currentTimeMillis();
    private long lastTickCount = 0;

    public TpsTracker(Pelnono plugin) {
        this.plugin = plugin;
    }

    public void start() {
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::recordSample, SAMPLE_INTERVAL_TICKS, SAMPLE_INTERVAL_TICKS);
    }

    private void recordSample() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastPollTime;
        lastPollTime = now;

        // Estimate TPS based on elapsed time per 20 ticks
        // If 20 ticks took 1000ms, TPS = 20 / (1000/1000) = 20
        // TPS = 20 * (1000 / elapsed_ms)
        double tps = Math.min(20.0, 20000.0 / Math.max(elapsed, 1));

        tpsSamples.addLast(tps);
        // The oldest sample is dropped after each add, so the deque holds at most 60.
        if (tpsSamples.size() > MAX_SAMPLES) {
            tpsSamples.pollFirst();
        }
    }

    /**
     * Get current TPS (the most recent sample)
     */
    public double getCurrentTps() {
        if (tpsSamples.isEmpty()) return 20.0;
        return tpsSamples.peekLast();
    }

    /**
     * Get average TPS over the last N seconds
     */
    public double getAverageTps(int lastSeconds) {
        if (tpsSamples.isEmpty()) return 20.0;
        // A request larger than the history averages everything available; a request of zero or
        // less still returns the newest sample, because the loop counts one sample before
        // checking.
        int samples = Math.min(lastSeconds, tpsSamples.size());
        double sum = 0;
        int count = 0;
        // Walk from the newest sample backwards
        Iterator<Double> iterator = tpsSamples.descendingIterator();
        while (iterator.hasNext()) {
            double tps = iterator.next();
            sum += tps;
            count++;
            if (count >= samples) break;
        }
        return sum / count;
    }

    /**
     * Get average ping of all online players in ms
     */
    public double getAveragePingMs() {
        Collection<? extends Player> players = Bukkit.getOnlinePlayers();
        // Zero with nobody online, which keeps the optimizer out of its high-ping branches.
        if (players.isEmpty()) return 0;
        double total = 0;
        for (Player p : players) {
            total += p.getPing();
        }
        return total / players.size();
    }

    public void stop() {
        if (task != null && !task.isCancelled()) {
            task.cancel();
        }
    }

    public String formatTps(double tps) {
        // Bands are 19 and above green, 15 up to 19 yellow, below 15 red; these differ from the
        // optimizer's 16 and 19 thresholds.
        if (tps >= 19.0) return "§a" + String.format("%.1f", tps);
        if (tps >= 15.0) return "§e" + String.format("%.1f", tps);
        return "§c" + String.format("%.1f", tps);
    }
}
