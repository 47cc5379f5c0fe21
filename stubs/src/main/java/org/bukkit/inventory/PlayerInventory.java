// Stand-in for Bukkit's PlayerInventory: 36 slots, the first of them the main hand, plus armour
// and off hand.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Server;

public class PlayerInventory extends EntityEquipment {
    private final ItemStack[] storage = new ItemStack[36];

    /**
     * The main hand is always slot 0, where Bukkit uses the held hotbar slot, which can be 0 to 8.
     */
    @Override public ItemStack getItem(EquipmentSlot slot) {
        if (slot != EquipmentSlot.HAND) return super.getItem(slot);
        return storage[0] != null ? storage[0] : new ItemStack(Material.AIR);
    }

    @Override public void setItem(EquipmentSlot slot, ItemStack item) {
        if (slot == EquipmentSlot.HAND) setItem(0, item); else super.setItem(slot, item);
    }

    /**
     * Indexes 36 to 40 throw here, where Bukkit maps them to armour and off hand.
     */
    public void setItem(int index, ItemStack item) {
        storage[index] = item == null || item.getType() == Material.AIR ? null : item;
    }

    /** The 36 slots, then boots, leggings, chestplate, helmet and off hand; empty slots are null. */
    public ItemStack[] getContents() {
        List<ItemStack> all = new ArrayList<>(Arrays.asList(storage));
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST,
                EquipmentSlot.HEAD, EquipmentSlot.OFF_HAND}) all.add(slots.get(s));
        return all.toArray(new ItemStack[0]);
    }

    public int firstEmpty() {
        for (int i = 0; i < storage.length; i++) if (storage[i] == null) return i;
        return -1;
    }

    public List<ItemStack> nonEmptyItems() {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack item : getContents()) if (item != null) out.add(item);
        return out;
    }

    public void clear() {
        Arrays.fill(storage, null);
        slots.clear();
    }

    /** The equipment and other items as the host's look prints them. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (EquipmentSlot s : EquipmentSlot.values()) {
            ItemStack item = getItem(s);
            if (item.getType() != Material.AIR) sb.append(' ').append(s.name().toLowerCase()).append('=').append(Server.describe(item));
        }
        for (int i = 1; i < storage.length; i++) {
            if (storage[i] != null) sb.append(" inv=").append(Server.describe(storage[i]));
        }
        return sb.toString();
    }
}
