/*
 * Turns the pelnono command's arguments into actions: "tps" reports measured tick rate and ping,
 * "clear" removes dropped items at once, and "optimize" starts or stops the adaptive cleanup
 * timers. Every reply begins with a colour-coded prefix. Readings come from the shared tracker and
 * all state changes go through the shared optimizer, so the command keeps no state of its own.
 */
package me.pelnono.commands;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.pelnono.Pelnono;
import me.pelnono.managers.OptimizeManager;
import me.pelnono.managers.TpsTracker;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Handles /pelnono tps, clear and optimize. Tab completion checks the same permission, so senders
 * without it get no suggestions.
 */
public class AloeveraCommand implements CommandExecutor, TabCompleter {

    /**
     * A § followed by a character is a Minecraft formatting code; the trailing §r resets
     * formatting so the message text after the prefix is not tinted by it.
     */
    private static final String PREFIX = "§8[§aPelnono§8] §r";

    private final Pelnono plugin;
    private final TpsTracker tpsTracker;
    private final OptimizeManager optimizeManager;

    public AloeveraCommand(Pelnono plugin, TpsTracker tpsTracker, OptimizeManager optimizeManager) {
        this.plugin = plugin;
        this.tpsTracker = tpsTracker;
        this.optimizeManager = optimizeManager;
    }

    /**
     * Always returns true, even for unknown subcommands, so the server never falls back to
     * printing the descriptor's usage text; a missing or unknown subcommand shows the help list
     * instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("pelnono.use")) {
            sender.sendMessage(PREFIX + "§cYou don't have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Matching is case-insensitive, so "TPS" and "tps" behave the same; toLowerCase uses the
        // default locale.
        switch (args[0].toLowerCase()) {
            case "tps":
                handleTps(sender);
                break;
            case "clear":
                handleClear(sender);
                break;
            case "optimize":
                handleOptimize(sender, args);
                break;
            default:
                sendHelp(sender);
                break;
        }

        return true;
    }

    /**
     * Shows the newest one-second sample and averages over the last 20 and 60 samples. When fewer
     * samples exist, each average uses all that are present, so shortly after startup all three
     * lines can show the same value.
     */
    private void handleTps(CommandSender sender) {
        double tps1s = tpsTracker.getCurrentTps();
        double tps20s = tpsTracker.getAverageTps(20);
        double tps60s = tpsTracker.getAverageTps(60);
        double ping = tpsTracker.getAveragePingMs();
        int players = Bukkit.getOnlinePlayers().size();

        sender.sendMessage(PREFIX + "§7Server Performance");
        sender.sendMessage("  §7TPS (now): " + tpsTracker.formatTps(tps1s));
        sender.sendMessage("  §7TPS (20s):  " + tpsTracker.formatTps(tps20s));
        sender.sendMessage("  §7TPS (60s):  " + tpsTracker.formatTps(tps60s));
        sender.sendMessage("  §7Avg Ping:  " + formatPing(ping));
        sender.sendMessage("  §7Players:   §f" + players);
    }

    private void handleClear(CommandSender sender) {
        sender.sendMessage(PREFIX + "§7Clearing dropped items...");
        // Removal runs synchronously on the calling thread, and the count covers every item entity
        // in every loaded world.
        int removed = optimizeManager.clearDroppedItems();
        sender.sendMessage(PREFIX + "§aRemoved §f" + removed + " §adropped item(s) across all worlds.");
    }

    private void handleOptimize(CommandSender sender, String[] args) {
        // Only an explicit "stop" stops; any other second argument, or none, falls through to
        // starting, so "/pelnono optimize now" also starts optimization.
        if (args.length >= 2 && args[1].equalsIgnoreCase("stop")) {
            if (!optimizeManager.isOptimizing()) {
                sender.sendMessage(PREFIX + "§eOptimization is not currently running.");
                return;
            }
            optimizeManager.stopOptimization();
            sender.sendMessage(PREFIX + "§cAdaptive optimization §7has been §cstopped§7.");
        } else {
            // Refusing a second start leaves the running timers' schedule untouched;
            // startOptimization would otherwise cancel and recreate them.
            if (optimizeManager.isOptimizing()) {
                sender.sendMessage(PREFIX + "§eOptimization is already running. Use §f/pelnono optimize stop §eto stop it.");
                sender.sendMessage("  " + optimizeManager.getStatus());
                return;
            }
            optimizeManager.startOptimization();
            sender.sendMessage(PREFIX + "§aAdaptive optimization §7has been §astarted§7.");
            // getStatus recomputes the intervals from current readings, which here match what was
            // just scheduled because both use the same 20-sample average and ping.
            sender.sendMessage("  " + optimizeManager.getStatus());

            // Show current conditions
            double tps = tpsTracker.getAverageTps(20);
            // The 20-second average is the same window the optimizer uses for its decisions, so
            // these numbers explain the intervals just shown.
            double ping = tpsTracker.getAveragePingMs();
            sender.sendMessage(PREFIX + "§7Conditions: TPS=" + tpsTracker.formatTps(tps)
                    + " §7Ping=" + formatPing(ping));
        }
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(PREFIX + "§7Commands:");
        sender.sendMessage("  §f/pelnono tps §7- Show server TPS and ping info");
        sender.sendMessage("  §f/pelnono clear §7- Remove all dropped items");
        sender.sendMessage("  §f/pelnono optimize §7- Start adaptive optimization");
        sender.sendMessage("  §f/pelnono optimize stop §7- Stop adaptive optimization");
    }

    /**
     * Colour bands: up to 80 ms green, up to 150 ms yellow, above that red. Rounding happens after
     * the band is chosen, so 150.4 ms prints as "150ms" but in red.
     */
    private String formatPing(double ping) {
        if (ping <= 80) {
            return "§a" + String.format("%.0f", ping) + "ms";
        } else if (ping <= 150) {
            return "§e" + String.format("%.0f", ping) + "ms";
        } else {
            return "§c" + String.format("%.0f", ping) + "ms";
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("pelnono.use")) {
            return Collections.emptyList();
        }

        // The full list is returned for the first argument without filtering against the partially
        // typed word.
        if (args.length == 1) {
            return Arrays.asList("tps", "clear", "optimize");
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("optimize")) {
            return Collections.singletonList("stop");
        }

        return Collections.emptyList();
    }
}
