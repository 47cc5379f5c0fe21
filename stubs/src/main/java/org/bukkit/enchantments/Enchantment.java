// Stand-in for Bukkit's Enchantment: the enchantments the plug-in uses, looked up by name.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;

/**
 * Each constant adds itself to BY_NAME under its name as it is built, so getByName finds only
 * these twelve; Bukkit has every Minecraft enchantment.
 */
public final class Enchantment {
    private static final Map<String, Enchantment> BY_NAME = new HashMap<>();

    public static final Enchantment PROTECTION = new Enchantment("PROTECTION");
    public static final Enchantment BLAST_PROTECTION = new Enchantment("BLAST_PROTECTION");
    public static final Enchantment SHARPNESS = new Enchantment("SHARPNESS");
    public static final Enchantment BREACH = new Enchantment("BREACH");
    public static final Enchantment DENSITY = new Enchantment("DENSITY");
    public static final Enchantment WIND_BURST = new Enchantment("WIND_BURST");
    public static final Enchantment QUICK_CHARGE = new Enchantment("QUICK_CHARGE");
    public static final Enchantment MULTISHOT = new Enchantment("MULTISHOT");
    public static final Enchantment FLAME = new Enchantment("FLAME");
    public static final Enchantment POWER = new Enchantment("POWER");
    public static final Enchantment MENDING = new Enchantment("MENDING");
    public static final Enchantment VANISHING_CURSE = new Enchantment("VANISHING_CURSE");

    private final String name;

    private Enchantment(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public String getName() { return name; }
    public static Enchantment getByName(String name) { return BY_NAME.get(name); }
    @Override public String toString() { return name; }
}
