// Stand-in for Bukkit's ItemMeta: lore and enchantments. serialize() is the form that
// YamlConfiguration writes, and two metas are equal when their forms are.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;

public class ItemMeta implements Cloneable {
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

    /** A new, empty meta of the kind the material has. */
    public static ItemMeta forType(Material type) {
        if (type == Material.SPLASH_POTION) return new PotionMeta();
        if (type.name().startsWith("LEATHER_")) return new LeatherArmorMeta();
        return type.getMaxDurability() > 0 ? new Damageable() : new ItemMeta();
    }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    /**
     * Always true and ignores the restriction flag, where Bukkit returns whether the meta changed
     * and refuses a level over the maximum when the flag is false.
     */
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        enchants.put(ench, level);
        return true;
    }

    public boolean hasEnchant(Enchantment ench) { return enchants.containsKey(ench); }
    public int getEnchantLevel(Enchantment ench) { return enchants.getOrDefault(ench, 0); }
    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (!enchants.isEmpty()) {
            Map<String, Object> e = new LinkedHashMap<>();
            enchants.forEach((k, v) -> e.put(k.getName(), v));
            out.put("enchants", e);
        }
        if (hasLore()) out.put("lore", new ArrayList<>(lore));
        return out;
    }

    @SuppressWarnings("unchecked")
    public void load(Map<String, Object> in) {
        Map<String, Object> e = (Map<String, Object>) in.get("enchants");
        if (e != null) e.forEach((k, v) -> enchants.put(Enchantment.getByName(k), ((Number) v).intValue()));
        if (in.get("lore") != null) lore = new ArrayList<>((List<String>) in.get("lore"));
    }

    @Override public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException ex) { throw new AssertionError(ex); }
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.getClass() == getClass() && m.serialize().equals(serialize());
    }

    @Override public int hashCode() { return serialize().hashCode(); }
}
