// Stand-in for Bukkit's ItemStack: type, amount and meta; AIR has no meta.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    /** A copy of the meta, to be written back with setItemMeta; null for AIR. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta != null ? meta.clone() : ItemMeta.forType(type);
    }

    /**
     * Always true and stores any meta, where Bukkit rejects meta that does not suit the material.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public int getEnchantmentLevel(Enchantment ench) { return meta == null ? 0 : meta.getEnchantLevel(ench); }

    /**
     * Writes no data version key, which Bukkit's serialized form includes.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.name());
        if (amount != 1) out.put("amount", amount);
        Map<String, Object> m = meta == null ? Map.of() : meta.serialize();
        if (!m.isEmpty()) out.put("meta", m);
        return out;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> in) {
        ItemStack stack = new ItemStack(Material.valueOf((String) in.get("type")),
                in.containsKey("amount") ? ((Number) in.get("amount")).intValue() : 1);
        if (in.get("meta") != null) {
            ItemMeta meta = ItemMeta.forType(stack.type);
            meta.load((Map<String, Object>) in.get("meta"));
            stack.meta = meta;
        }
        return stack;
    }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemStack s && s.type == type && s.amount == amount && Objects.equals(s.getItemMeta(), getItemMeta());
    }

    @Override public int hashCode() { return Objects.hash(type, amount); }

    @Override public String toString() { return serialize().toString(); }
}
