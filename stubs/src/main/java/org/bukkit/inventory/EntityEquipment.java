// Stand-in for Bukkit's EntityEquipment: armour, main hand and off hand. Stacks are held as
// given, so a change to a returned stack is a change to the equipment; the hands read AIR when
// empty.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;

public class EntityEquipment {
    protected final Map<EquipmentSlot, ItemStack> slots = new EnumMap<>(EquipmentSlot.class);

    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = slots.get(slot);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (item == null || item.getType() == Material.AIR) slots.remove(slot); else slots.put(slot, item);
    }

    public ItemStack getHelmet() { return slots.get(EquipmentSlot.HEAD); }
    public ItemStack getChestplate() { return slots.get(EquipmentSlot.CHEST); }
    public ItemStack getLeggings() { return slots.get(EquipmentSlot.LEGS); }
    public ItemStack getBoots() { return slots.get(EquipmentSlot.FEET); }
    public void setHelmet(ItemStack item) { setItem(EquipmentSlot.HEAD, item); }
    public void setChestplate(ItemStack item) { setItem(EquipmentSlot.CHEST, item); }
    public void setLeggings(ItemStack item) { setItem(EquipmentSlot.LEGS, item); }
    public void setBoots(ItemStack item) { setItem(EquipmentSlot.FEET, item); }
    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }
    public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }
    public void setItemInOffHand(ItemStack item) { setItem(EquipmentSlot.OFF_HAND, item); }
}
