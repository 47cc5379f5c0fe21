package com.talrato.kit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Stores a player-defined custom kit.
 * Slots: weapon, food (highest priority available), offhand, armor.
 *
 * The weapon slot priority is:
 *   1. First sword found in the inventory
 *   2. Mace (if present and no sword is found)
 *   3. First axe found in the inventory
 *
 * The food slot priority is:
 *   Enchanted Golden Apple → Golden Apple → cooked meat/fish → bread → raw meat → potato
 */
public class CustomKit {

    private final String    name;

    // Picks taken from the player's inventory
    private final ItemStack weapon;     // first sword, or mace, or first axe
    private final ItemStack food;       // highest-priority food item
    private final ItemStack offhand;    // offhand item (as-is)
    private final ItemStack helmet;
    private final ItemStack chestplate;
    private final ItemStack leggings;
    private final ItemStack boots;

    // Material sets for weapon selection
    private static final Set<Material> SWORD_TYPES = Set.of(
            Material.WOODEN_SWORD, Material.STONE_SWORD, Material.IRON_SWORD,
            Material.GOLDEN_SWORD, Material.DIAMOND_SWORD, Material.NETHERITE_SWORD
    );

    private static final Set<Material> AXE_TYPES = Set.of(
            Material.WOODEN_AXE, Material.STONE_AXE, Material.IRON_AXE,
            Material.GOLDEN_AXE, Material.DIAMOND_AXE, Material.NETHERITE_AXE
    );

    // Food priorities (higher is better)
    private static final Map<Material, Integer> FOOD_PRIORITY = new LinkedHashMap<>();
    static {
        FOOD_PRIORITY.put(Material.ENCHANTED_GOLDEN_APPLE, 100);
        FOOD_PRIORITY.put(Material.GOLDEN_APPLE,            90);
        FOOD_PRIORITY.put(Material.COOKED_PORKCHOP,         60);
        FOOD_PRIORITY.put(Material.COOKED_BEEF,             60);
        FOOD_PRIORITY.put(Material.COOKED_MUTTON,           55);
        FOOD_PRIORITY.put(Material.COOKED_CHICKEN,          50);
        FOOD_PRIORITY.put(Material.COOKED_RABBIT,           45);
        FOOD_PRIORITY.put(Material.COOKED_SALMON,           40);
        FOOD_PRIORITY.put(Material.COOKED_COD,              35);
        FOOD_PRIORITY.put(Material.BREAD,                   30);
        FOOD_PRIORITY.put(Material.PORKCHOP,                20);
        FOOD_PRIORITY.put(Material.BEEF,                    20);
        FOOD_PRIORITY.put(Material.CHICKEN,                 15);
        FOOD_PRIORITY.put(Material.POTATO,                   5);
    }

    /**
     * Stores the stacks without copying them. fromPlayerInventory passes clones, so the kit does
     * not follow later inventory changes.
     */
    public CustomKit(String name,
                     ItemStack weapon, ItemStack food, ItemStack offhand,
                     ItemStack helmet, ItemStack chestplate, ItemStack leggings, ItemStack boots) {
        this.name       = name;
        this.weapon     = weapon;
        this.food       = food;
        this.offhand    = offhand;
        this.helmet     = helmet;
        this.chestplate = chestplate;
        this.leggings   = leggings;
        this.boots      = boots;
    }

    // ── Factory ───────────────────────────────────────────────────────────

    /**
     * Builds a CustomKit from a player's current inventory.
     * Weapon slot  → first sword, else mace, else first axe.
     * Food slot    → highest-priority food item.
     * Offhand and armor slots are copied as-is (cloned).
     */
    public static CustomKit fromPlayerInventory(String kitName, Player player) {
        PlayerInventory inv = player.getInventory();

        // These are live inventory stacks. They are cloned below before the kit keeps them.
        ItemStack weapon = pickWeapon(inv);
        ItemStack food   = pickFood(inv);

        // Empty slots become null, so the kit uses null as its only marker for an absent item.
        ItemStack offhand    = nullIfAir(inv.getItemInOffHand());
        ItemStack helmet     = nullIfAir(inv.getHelmet());
        ItemStack chestplate = nullIfAir(inv.getChestplate());
        ItemStack leggings   = nullIfAir(inv.getLeggings());
        ItemStack boots      = nullIfAir(inv.getBoots());

        return new CustomKit(
                kitName,
                safeClone(weapon),
                safeClone(food),
                safeClone(offhand),
                safeClone(helmet),
                safeClone(chestplate),
                safeClone(leggings),
                safeClone(boots)
        );
    }

    // ── Selection helpers ─────────────────────────────────────────────────

    private static ItemStack pickWeapon(PlayerInventory inv) {
        // Any sword first
        for (ItemStack item : inv.getContents()) {
            // There are three separate passes, so a sword anywhere beats a mace or an axe that
            // appears earlier in the inventory. Within each pass the first match in inventory
            // order wins.
            if (item != null && item.getType() != Material.AIR
                    && SWORD_TYPES.contains(item.getType())) {
                return item;
            }
        }
        // Mace (no sword found)
        for (ItemStack item : inv.getContents()) {
            if (item != null && item.getType() != Material.AIR
                    && item.getType() == Material.MACE) {
                return item;
            }
        }
        // Any axe
        for (ItemStack item : inv.getContents()) {
            if (item != null && item.getType() != Material.AIR
                    && AXE_TYPES.contains(item.getType())) {
                return item;
            }
        }
        // Returns null when the inventory has no sword, mace or axe.
        return null;
    }

    private static ItemStack pickFood(PlayerInventory inv) {
        ItemStack best    = null;
        // Starts below the lowest listed priority (potato, 5), so any listed food replaces it. The
        // comparison is strict, so on a tie the earliest stack stays.
        int        bestPrio = -1;
        for (ItemStack item : inv.getContents()) {
            if (item == null || item.getType() == Material.AIR) continue;
            Integer prio = FOOD_PRIORITY.get(item.getType());
            if (prio != null && prio > bestPrio) {
                bestPrio = prio;
                best     = item;
            }
        }
        return best;
    }

    private static ItemStack nullIfAir(ItemStack item) {
        return (item != null && item.getType() != Material.AIR) ? item : null;
    }

    public static ItemStack safeClone(ItemStack item) {
        return item == null ? null : item.clone();
    }

    // ── Getters ───────────────────────────────────────────────────────────

    public String    getName()       { return name; }
    /**
     * Each getter returns a copy, so callers cannot change the stored stacks.
     */
    public ItemStack getWeapon()     { return safeClone(weapon); }
    public ItemStack getFood()       { return safeClone(food); }
    public ItemStack getOffhand()    { return safeClone(offhand); }
    public ItemStack getHelmet()     { return safeClone(helmet); }
    public ItemStack getChestplate() { return safeClone(chestplate); }
    public ItemStack getLeggings()   { return safeClone(leggings); }
    public ItemStack getBoots()      { return safeClone(boots); }

    /** True if the kit's weapon slot contains a Mace. */
    public boolean hasMace() {
        // For a kit built from an inventory, this is true only if that inventory held no sword.
        return weapon != null && weapon.getType() == Material.MACE;
    }

    /** True if the kit has a Totem in the offhand. */
    public boolean hasTotem() {
        return offhand != null && offhand.getType() == Material.TOTEM_OF_UNDYING;
    }

    /** True if the kit has a Shield in the offhand. */
    public boolean hasShield() {
        return offhand != null && offhand.getType() == Material.SHIELD;
    }

    /** Returns the kit's death drops: weapon, offhand (unless a totem) and armor; food is not included. */
    public List<ItemStack> buildDeathDrops() {
        List<ItemStack> drops = new ArrayList<>();
        // Every call returns fresh copies.
        if (weapon     != null) drops.add(safeClone(weapon));
        if (offhand    != null && offhand.getType() != Material.TOTEM_OF_UNDYING) {
            drops.add(safeClone(offhand));
        }
        if (helmet     != null) drops.add(safeClone(helmet));
        if (chestplate != null) drops.add(safeClone(chestplate));
        if (leggings   != null) drops.add(safeClone(leggings));
        if (boots      != null) drops.add(safeClone(boots));
        return drops;
    }
}
