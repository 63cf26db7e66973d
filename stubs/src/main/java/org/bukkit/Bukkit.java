// Stand-in of the Bukkit API (no registry serves it): static access to the stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

public final class Bukkit {

    private static StandInServer server;

    public static void setServer(StandInServer running) {
        server = running;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return getWorlds().stream().flatMap(world -> world.getPlayers().stream()).toList();
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }
}
