// Stand-in for Bukkit's LeatherArmorMeta: a dye colour.
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.Color;

public class LeatherArmorMeta extends Damageable {
    private Color color;

    /**
     * A null colour is simply stored and left out; Bukkit treats null as the default leather
     * colour.
     */
    public void setColor(Color color) { this.color = color; }

    @Override public Map<String, Object> serialize() {
        Map<String, Object> out = super.serialize();
        if (color != null) out.put("color", color.asRGB());
        return out;
    }

    @Override public void load(Map<String, Object> in) {
        super.load(in);
        if (in.get("color") != null) color = Color.fromRGB(((Number) in.get("color")).intValue());
    }

    @Override public LeatherArmorMeta clone() { return (LeatherArmorMeta) super.clone(); }
}
