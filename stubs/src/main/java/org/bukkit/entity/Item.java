// Stand-in for Bukkit's Item: an item stack lying on the ground.
package org.bukkit.entity;

import org.bukkit.Server;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack stack;

    public ItemStack getItemStack() { return stack; }
    public void setItemStack(ItemStack stack) { this.stack = stack; }

    @Override public String describe() { return "Item " + Server.describe(stack) + " at " + getLocation(); }
}
