// Stand-in for Bukkit's Material: the materials the plug-in and the host use, with Minecraft's
// solidity and maximum durability.
package org.bukkit;

/**
 * Holds only the materials the plug-in and host use, with their solidity and durability; Bukkit's
 * enum has every Minecraft material, so any other name is missing in this stub.
 */
public enum Material {
    AIR, STONE(true), DIRT(true), GRASS_BLOCK(true), COBBLESTONE(true), OAK_PLANKS(true), BEDROCK(true),
    BARRIER(true), OBSIDIAN(true), WATER, RED_BANNER, RED_WALL_BANNER, WHITE_BANNER, BLUE_BANNER,
    PLAYER_HEAD, PLAYER_WALL_HEAD,
    LEATHER_HELMET(55), LEATHER_CHESTPLATE(80), LEATHER_LEGGINGS(75), LEATHER_BOOTS(65),
    GOLDEN_HELMET(77), GOLDEN_CHESTPLATE(112), GOLDEN_LEGGINGS(105), GOLDEN_BOOTS(91),
    IRON_HELMET(165), IRON_CHESTPLATE(240), IRON_LEGGINGS(225), IRON_BOOTS(195),
    DIAMOND_HELMET(363), DIAMOND_CHESTPLATE(528), DIAMOND_LEGGINGS(495), DIAMOND_BOOTS(429),
    NETHERITE_HELMET(407), NETHERITE_CHESTPLATE(592), NETHERITE_LEGGINGS(555), NETHERITE_BOOTS(481),
    WOODEN_SWORD(59), STONE_SWORD(131), GOLDEN_SWORD(32), IRON_SWORD(250), DIAMOND_SWORD(1561),
    NETHERITE_SWORD(2031),
    WOODEN_AXE(59), STONE_AXE(131), GOLDEN_AXE(32), IRON_AXE(250), DIAMOND_AXE(1561), NETHERITE_AXE(2031),
    STONE_PICKAXE(131), IRON_PICKAXE(250), DIAMOND_PICKAXE(1561), NETHERITE_PICKAXE(2031),
    MACE(500), BOW(384), CROSSBOW(465), SHIELD(336), ARROW, TOTEM_OF_UNDYING, WIND_CHARGE,
    ENCHANTED_GOLDEN_APPLE, GOLDEN_APPLE, COOKED_PORKCHOP, COOKED_BEEF, COOKED_MUTTON, COOKED_CHICKEN,
    COOKED_RABBIT, COOKED_SALMON, COOKED_COD, BREAD, PORKCHOP, BEEF, CHICKEN, POTATO,
    SPLASH_POTION, EXPERIENCE_BOTTLE, POWERED_RAIL, TNT_MINECART, COPPER_INGOT;

    private final boolean solid;
    private final short maxDurability;

    Material() { this(false, 0); }
    Material(boolean solid) { this(solid, 0); }
    Material(int maxDurability) { this(false, maxDurability); }
    Material(boolean solid, int maxDurability) {
        this.solid = solid;
        this.maxDurability = (short) maxDurability;
    }

    public boolean isSolid() { return solid; }
    public short getMaxDurability() { return maxDurability; }
}
