/*
 * Wires the plugin together at enable time: it starts a once-per-second performance sampler,
 * builds the optimizer on top of it, and routes the single command to a handler that holds both.
 * On disable, any running adaptive cleanup timers are cancelled.
 */
package me.pelnono;

import me.pelnono.commands.AloeveraCommand;
import me.pelnono.managers.OptimizeManager;
import me.pelnono.managers.TpsTracker;

import org.bukkit.plugin.java.JavaPlugin;

public class Pelnono extends JavaPlugin {

    private TpsTracker tpsTracker;
    private OptimizeManager optimizeManager;

    @Override
    public void onEnable() {
        getLogger().info("Pelnono is starting up...");

        // The tracker starts before anything reads it; until its first sample arrives, its TPS
        // queries report 20.0.
        tpsTracker = new TpsTracker(this);
        tpsTracker.start();

        optimizeManager = new OptimizeManager(this, tpsTracker);

        AloeveraCommand commandExecutor = new AloeveraCommand(this, tpsTracker, optimizeManager);
        // The "pelnono" command must be declared in the plugin descriptor, or getCommand returns
        // null here.
        getCommand("pelnono").setExecutor(commandExecutor);
        getCommand("pelnono").setTabCompleter(commandExecutor);

        getLogger().info("Pelnono enabled successfully.");
    }

    @Override
    public void onDisable() {
        // The null check covers an enable that failed before the manager was built.
        if (optimizeManager != null) {
            optimizeManager.stopOptimization();
        }
        getLogger().info("Pelnono disabled.");
    }

    public TpsTracker getTpsTracker() {
        return tpsTracker;
    }

    public OptimizeManager getOptimizeManager() {
        return optimizeManager;
    }
}
