// Stand-in for Bukkit's Damageable item meta: the meta of an item with durability, and the
// durability used up.
package org.bukkit.inventory.meta;

import java.util.Map;

public class Damageable extends ItemMeta {
    private int damage;

    public int getDamage() { return damage; }
    public void setDamage(int damage) { this.damage = damage; }

    @Override public Map<String, Object> serialize() {
        Map<String, Object> out = super.serialize();
        if (damage != 0) out.put("damage", damage);
        return out;
    }

    @Override public void load(Map<String, Object> in) {
        super.load(in);
        if (in.get("damage") != null) damage = ((Number) in.get("damage")).intValue();
    }
}
