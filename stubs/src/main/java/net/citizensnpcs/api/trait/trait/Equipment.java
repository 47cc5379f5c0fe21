// Stand-in for Citizens' Equipment trait: sets the NPC player's equipment, now and on spawn.
package net.citizensnpcs.api.trait.trait;

import java.util.EnumMap;
import java.util.Map;

import net.citizensnpcs.api.trait.Trait;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps each slot's item and puts it on the NPC now and on every spawn, but only when the NPC is a
 * player; Citizens also equips other living entities.
 */
public class Equipment extends Trait {
    public enum EquipmentSlot {
        HAND(org.bukkit.inventory.EquipmentSlot.HAND), OFF_HAND(org.bukkit.inventory.EquipmentSlot.OFF_HAND),
        HELMET(org.bukkit.inventory.EquipmentSlot.HEAD), CHESTPLATE(org.bukkit.inventory.EquipmentSlot.CHEST),
        LEGGINGS(org.bukkit.inventory.EquipmentSlot.LEGS), BOOTS(org.bukkit.inventory.EquipmentSlot.FEET);

        private final org.bukkit.inventory.EquipmentSlot bukkit;

        EquipmentSlot(org.bukkit.inventory.EquipmentSlot bukkit) { this.bukkit = bukkit; }
    }

    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    public void set(EquipmentSlot slot, ItemStack item) {
        items.put(slot, item);
        if (getNPC().getEntity() instanceof Player p) p.getEquipment().setItem(slot.bukkit, item);
    }

    @Override public void onSpawn() { items.keySet().forEach(slot -> set(slot, items.get(slot))); }
}
