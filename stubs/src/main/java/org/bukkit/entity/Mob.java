// Stand-in of the Bukkit API (no registry serves it): a creature, never a player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Mob extends Entity {

    public Mob(World world, Location location) {
        super(world, location);
    }
}
