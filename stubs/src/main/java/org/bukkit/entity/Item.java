// Stand-in of the Bukkit API (no registry serves it): a dropped item.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Item extends Entity {

    public Item(World world, Location location) {
        super(world, location);
    }
}
