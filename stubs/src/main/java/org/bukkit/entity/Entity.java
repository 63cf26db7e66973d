// Stand-in of the Bukkit API (no registry serves it): something placed in a world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {

    private final World world;
    private final Location location;

    public Entity(World world, Location location) {
        this.world = world;
        this.location = location;
        world.add(this);
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return location;
    }

    public void remove() {
        world.remove(this);
    }
}
