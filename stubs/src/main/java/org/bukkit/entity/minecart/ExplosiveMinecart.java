// Stand-in for Bukkit's ExplosiveMinecart: explode() prints the explosion and removes the cart.
package org.bukkit.entity.minecart;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;

public class ExplosiveMinecart extends Entity {
    public void explode() {
        Bukkit.getServer().print("[explode] at " + getLocation());
        remove();
    }
}
