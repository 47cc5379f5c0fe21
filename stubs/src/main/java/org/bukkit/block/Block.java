// Stand-in for Bukkit's Block: one block position of the host's world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return world.getType(x, y, z); }
    public void setType(Material type) { world.setType(x, y, z, type); }
    public Location getLocation() { return new Location(world, x, y, z); }

    /** Sets AIR and drops the block's item; false for air. */
    public boolean breakNaturally(ItemStack tool) {
        Material type = getType();
        if (type == Material.AIR) return false;
        setType(Material.AIR);
        world.dropItemNaturally(getLocation().add(0.5, 0.5, 0.5), new ItemStack(type));
        return true;
    }
}
