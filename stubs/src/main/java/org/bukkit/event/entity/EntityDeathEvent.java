// Stand-in for Bukkit's EntityDeathEvent: the drops that will fall, and the dropped experience.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends Event {
    private final Entity entity;
    private final List<ItemStack> drops;
    private int droppedExp;

    public EntityDeathEvent(Entity entity, List<ItemStack> drops) { this.entity = entity; this.drops = drops; }

    public Entity getEntity() { return entity; }
    public List<ItemStack> getDrops() { return drops; }
    public void setDroppedExp(int exp) { droppedExp = exp; }
}
