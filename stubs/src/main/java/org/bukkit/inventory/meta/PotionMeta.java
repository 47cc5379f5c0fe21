// Stand-in for Bukkit's PotionMeta: a base potion type and custom effects.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

public class PotionMeta extends ItemMeta {
    private PotionType baseType;
    private List<PotionEffect> custom = new ArrayList<>();

    public void setBasePotionType(PotionType type) { baseType = type; }
    /**
     * Returns a modifiable copy, so edits change nothing here; Bukkit returns an immutable list.
     */
    public List<PotionEffect> getCustomEffects() { return new ArrayList<>(custom); }

    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        boolean present = custom.stream().anyMatch(e -> e.getType() == effect.getType());
        if (present && !overwrite) return false;
        custom.removeIf(e -> e.getType() == effect.getType());
        custom.add(effect);
        return true;
    }

    @Override public Map<String, Object> serialize() {
        Map<String, Object> out = super.serialize();
        if (baseType != null) out.put("potion-type", baseType.name());
        List<Object> effects = new ArrayList<>();
        for (PotionEffect e : custom) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", e.getType().getName());
            m.put("duration", e.getDuration());
            m.put("amplifier", e.getAmplifier());
            effects.add(m);
        }
        if (!effects.isEmpty()) out.put("custom-effects", effects);
        return out;
    }

    @SuppressWarnings("unchecked")
    @Override public void load(Map<String, Object> in) {
        super.load(in);
        if (in.get("potion-type") != null) baseType = PotionType.valueOf((String) in.get("potion-type"));
        for (Object o : (List<Object>) in.getOrDefault("custom-effects", List.of())) {
            Map<String, Object> m = (Map<String, Object>) o;
            custom.add(new PotionEffect(PotionEffectType.getByName((String) m.get("type")),
                    ((Number) m.get("duration")).intValue(), ((Number) m.get("amplifier")).intValue()));
        }
    }

    @Override public PotionMeta clone() {
        PotionMeta copy = (PotionMeta) super.clone();
        copy.custom = new ArrayList<>(custom);
        return copy;
    }
}
