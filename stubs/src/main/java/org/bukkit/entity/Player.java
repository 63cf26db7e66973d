// Stand-in of the Bukkit API (no registry serves it): an online player; the host decides its
// permissions and where its messages go.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public abstract class Player extends Entity implements CommandSender {

    private final String name;
    private final int ping;

    public Player(String name, int ping, World world, Location location) {
        super(world, location);
        this.name = name;
        this.ping = ping;
    }

    public String getName() {
        return name;
    }

    public int getPing() {
        return ping;
    }
}
