package com.talrato.util;

import com.talrato.bot.BotConfig;
import com.talrato.bot.BotConfig.EnchantTier;
import com.talrato.bot.BotConfig.GearTier;
import com.talrato.bot.BotConfig.OffhandItem;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Builds ItemStacks for bot equipment from BotConfig.
 */
public class GearBuilder {

    public static ItemStack[] buildArmor(BotConfig config) {
        // Four null slots keep the same length and order as built armor: helmet, chestplate,
        // leggings, boots.
        if (config.isNaked()) return new ItemStack[]{null, null, null, null};

        GearTier tier = config.getGearTier();
        EnchantTier enchants = config.getEnchantTier();
        // Stacked gear always gets Rich-tier enchantments regardless of user selection
        EnchantTier eff = (tier == GearTier.STACKED) ? EnchantTier.RICH : enchants;

        ItemStack[] base;
        if (config.isCarter()) {
            // Carter: leggings get Blast Protection IV instead of Protection (none when BROKE)
            base = new ItemStack[]{
                enchantArmor(new ItemStack(materialForTier(tier, "helm")),  eff),
                enchantArmor(new ItemStack(materialForTier(tier, "chest")), eff),
                enchantCarterLeggings(new ItemStack(materialForTier(tier, "legs")), eff),
                enchantArmor(new ItemStack(materialForTier(tier, "boots")), eff)
            };
        } else {
            base = new ItemStack[]{
                enchantArmor(new ItemStack(materialForTier(tier, "helm")),  eff),
                enchantArmor(new ItemStack(materialForTier(tier, "chest")), eff),
                enchantArmor(new ItemStack(materialForTier(tier, "legs")),  eff),
                enchantArmor(new ItemStack(materialForTier(tier, "boots")), eff)
            };
        }
        // Apply Curse of Vanishing if requested
        if (config.isCurseOfVanishing()) {
            // The death-drop code reads the same config flag, not the piece's enchantments, to
            // decide whether armor vanishes.
            for (ItemStack piece : base) {
                if (piece != null) {
                    ItemMeta m = piece.getItemMeta();
                    // getItemMeta yields null for AIR, so such pieces are left unenchanted.
                    if (m != null) { m.addEnchant(Enchantment.VANISHING_CURSE, 1, true); piece.setItemMeta(m); }
                }
            }
        }
        // Apply Mending to all pieces if requested
        if (config.isMending()) {
            for (ItemStack piece : base) {
                if (piece != null) {
                    ItemMeta m = piece.getItemMeta();
                    if (m != null) {
                        m.addEnchant(Enchantment.MENDING, 1, true);
                        // Pieces without Protection get it at the configured enchant tier's level;
                        // BROKE adds none.
                        EnchantTier ench = config.getEnchantTier();
                        // Checking hasEnchant keeps any Protection level already set by
                        // enchantArmor. Only pieces without it, such as Carter leggings with Blast
                        // Protection, get one here. This reads the configured tier, not the
                        // STACKED override, so STACKED Carter leggings get the user's tier level.
                        if (!m.hasEnchant(Enchantment.PROTECTION) && ench != EnchantTier.BROKE) {
                            int level = switch (ench) {
                                case NORMAL  -> 2;
                                case DECENT  -> 3;
                                // RICH and any other non-BROKE tier give Protection IV.
                                default      -> 4;
                            };
                            m.addEnchant(Enchantment.PROTECTION, level, true);
                        }
                        piece.setItemMeta(m);
                    }
                }
            }
        }
        return base;
    }

    private static Material materialForTier(GearTier tier, String slot) {
        // Any slot string other than the three named ones takes the boots branch. In each branch
        // the default tier, including STACKED, gives netherite.
        return switch (slot) {
            case "helm" -> switch (tier) {
                case LEATHER -> Material.LEATHER_HELMET;
                case GOLD    -> Material.GOLDEN_HELMET;
                case IRON    -> Material.IRON_HELMET;
                case DIAMOND -> Material.DIAMOND_HELMET;
                default      -> Material.NETHERITE_HELMET;
            };
            case "chest" -> switch (tier) {
                case LEATHER -> Material.LEATHER_CHESTPLATE;
                case GOLD    -> Material.GOLDEN_CHESTPLATE;
                case IRON    -> Material.IRON_CHESTPLATE;
                case DIAMOND -> Material.DIAMOND_CHESTPLATE;
                default      -> Material.NETHERITE_CHESTPLATE;
            };
            case "legs" -> switch (tier) {
                case LEATHER -> Material.LEATHER_LEGGINGS;
                case GOLD    -> Material.GOLDEN_LEGGINGS;
                case IRON    -> Material.IRON_LEGGINGS;
                case DIAMOND -> Material.DIAMOND_LEGGINGS;
                default      -> Material.NETHERITE_LEGGINGS;
            };
            default -> switch (tier) {  // boots
                case LEATHER -> Material.LEATHER_BOOTS;
                case GOLD    -> Material.GOLDEN_BOOTS;
                case IRON    -> Material.IRON_BOOTS;
                case DIAMOND -> Material.DIAMOND_BOOTS;
                default      -> Material.NETHERITE_BOOTS;
            };
        };
    }

    public static ItemStack[] buildArmor(GearTier tier, EnchantTier enchants) {
        // This overload checks NAKED by tier, while the config overload uses isNaked().
        if (tier == GearTier.NAKED) return new ItemStack[]{null, null, null, null};

        Material helm, chest, legs, boots;
        switch (tier) {
            case LEATHER -> { helm = Material.LEATHER_HELMET;      chest = Material.LEATHER_CHESTPLATE;      legs = Material.LEATHER_LEGGINGS;      boots = Material.LEATHER_BOOTS; }
            case GOLD    -> { helm = Material.GOLDEN_HELMET;       chest = Material.GOLDEN_CHESTPLATE;       legs = Material.GOLDEN_LEGGINGS;       boots = Material.GOLDEN_BOOTS; }
            case IRON    -> { helm = Material.IRON_HELMET;         chest = Material.IRON_CHESTPLATE;         legs = Material.IRON_LEGGINGS;         boots = Material.IRON_BOOTS; }
            case DIAMOND -> { helm = Material.DIAMOND_HELMET;      chest = Material.DIAMOND_CHESTPLATE;      legs = Material.DIAMOND_LEGGINGS;      boots = Material.DIAMOND_BOOTS; }
            // STACKED and any other unlisted tier get netherite.
            default      -> { helm = Material.NETHERITE_HELMET;    chest = Material.NETHERITE_CHESTPLATE;    legs = Material.NETHERITE_LEGGINGS;    boots = Material.NETHERITE_BOOTS; }
        }

        // Stacked gear always gets Rich-tier enchantments regardless of user selection
        EnchantTier eff = (tier == GearTier.STACKED) ? EnchantTier.RICH : enchants;

        // Build each piece with the appropriate Protection level folded directly into the stack.
        return new ItemStack[]{
            enchantArmor(new ItemStack(helm),  eff),
            enchantArmor(new ItemStack(chest), eff),
            enchantArmor(new ItemStack(legs),  eff),
            enchantArmor(new ItemStack(boots), eff)
        };
    }

    private static ItemStack enchantArmor(ItemStack item, EnchantTier tier) {
        // BROKE returns the piece with no enchantment at all.
        if (tier == EnchantTier.BROKE) return item;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        // Tiers not listed add nothing. The true flag lets a level skip the maximum-level check.
        switch (tier) {
            case NORMAL -> meta.addEnchant(Enchantment.PROTECTION, 2, true);
            case DECENT -> meta.addEnchant(Enchantment.PROTECTION, 3, true);
            case RICH   -> meta.addEnchant(Enchantment.PROTECTION, 4, true);
        }
        item.setItemMeta(meta);
        return item;
    }

    /** Carter-specific: leggings get Blast Protection IV unless the enchant tier is BROKE. */
    private static ItemStack enchantCarterLeggings(ItemStack item, EnchantTier tier) {
        // These leggings get Blast Protection instead of Protection. buildArmor's Mending step may
        // still add Protection to them afterwards.
        if (tier == EnchantTier.BROKE) return item;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.addEnchant(Enchantment.BLAST_PROTECTION, 4, true);
        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack buildSword(GearTier tier, EnchantTier enchants) {
        if (tier == GearTier.NAKED) return null;

        Material mat;
        switch (tier) {
            // The LEATHER tier maps to a wooden sword because no leather sword exists.
            case LEATHER -> mat = Material.WOODEN_SWORD;
            case GOLD    -> mat = Material.GOLDEN_SWORD;
            case IRON    -> mat = Material.IRON_SWORD;
            case DIAMOND -> mat = Material.DIAMOND_SWORD;
            default      -> mat = Material.NETHERITE_SWORD;
        }

        // Stacked gear always gets Rich-tier enchantments regardless of user selection
        EnchantTier eff = (tier == GearTier.STACKED) ? EnchantTier.RICH : enchants;

        ItemStack sword = new ItemStack(mat);
        if (eff == EnchantTier.BROKE) return sword;

        ItemMeta meta = sword.getItemMeta();
        if (meta == null) return sword;

        switch (eff) {
            case NORMAL -> meta.addEnchant(Enchantment.SHARPNESS, 2, true);
            // DECENT and RICH both give Sharpness V. Only NORMAL differs.
            case DECENT -> meta.addEnchant(Enchantment.SHARPNESS, 5, true);
            case RICH   -> meta.addEnchant(Enchantment.SHARPNESS, 5, true);
        }

        sword.setItemMeta(meta);
        return sword;
    }

    /**
     * Builds a mace with enchantments appropriate to the chosen EnchantTier.
     * BROKE  – plain mace
     * NORMAL – Breach II
     * DECENT – Density III
     * RICH   – Density V
     */
    public static ItemStack buildMace(EnchantTier enchants) {
        ItemStack mace = new ItemStack(Material.MACE);
        // The mace ignores GearTier. Only the enchant tier matters, and STACKED gets no RICH
        // override here.
        if (enchants == EnchantTier.BROKE) return mace;

        ItemMeta meta = mace.getItemMeta();
        if (meta == null) return mace;

        switch (enchants) {
            case NORMAL -> meta.addEnchant(Enchantment.BREACH,  2, true);
            case DECENT -> meta.addEnchant(Enchantment.DENSITY, 3, true);
            case RICH   -> meta.addEnchant(Enchantment.DENSITY, 5, true);
        }

        mace.setItemMeta(meta);
        return mace;
    }

    /** Returns a crossbow with Quick Charge III + Multishot I (for HTCarter). */
    public static ItemStack buildCrossbow() {
        ItemStack xbow = new ItemStack(Material.CROSSBOW);
        ItemMeta meta = xbow.getItemMeta();
        if (meta != null) {
            meta.addEnchant(Enchantment.QUICK_CHARGE, 3, true);
            meta.addEnchant(Enchantment.MULTISHOT,    1, true);
            xbow.setItemMeta(meta);
        }
        return xbow;
    }

    /** Returns a Bow with Flame + Power III (for Carter bots). */
    public static ItemStack buildFlameBow() {
        ItemStack bow = new ItemStack(Material.BOW);
        ItemMeta meta = bow.getItemMeta();
        if (meta != null) {
            meta.addEnchant(Enchantment.FLAME,  1, true);
            meta.addEnchant(Enchantment.POWER,  3, true);
            bow.setItemMeta(meta);
        }
        return bow;
    }

    public static ItemStack applyMending(ItemStack item) {
        // Null and AIR pass through unchanged, since AIR has no meta to enchant.
        if (item == null || item.getType() == Material.AIR) return item;
        ItemMeta m = item.getItemMeta();
        if (m != null) { m.addEnchant(Enchantment.MENDING, 1, true); item.setItemMeta(m); }
        return item;
    }

    /** Returns the correct axe Material for the given GearTier (used in death drops). */
    public static Material axeForTier(GearTier tier) {
        return switch (tier) {
            case LEATHER -> Material.WOODEN_AXE;
            case GOLD    -> Material.GOLDEN_AXE;
            case IRON    -> Material.IRON_AXE;
            case DIAMOND -> Material.DIAMOND_AXE;
            // NAKED maps to AIR rather than null, so callers can compare against AIR.
            case NAKED   -> Material.AIR;
            default      -> Material.NETHERITE_AXE;
        };
    }

    // -----------------------------------------------------------------
    // Off-hand / offhand item helpers
    // -----------------------------------------------------------------

    /**
     * Builds the off-hand ItemStack for the given OffhandItem setting.
     */
    public static ItemStack buildOffhand(OffhandItem offhand) {
        // This switch expression has no default, so a new OffhandItem constant must be handled
        // here before the code compiles. A null argument throws. NONE returns an AIR stack, not
        // null.
        return switch (offhand) {
            case TOTEM        -> new ItemStack(Material.TOTEM_OF_UNDYING);
            case SHIELD       -> new ItemStack(Material.SHIELD);
            case NONE         -> new ItemStack(Material.AIR);
        };
    }

    // -----------------------------------------------------------------
    // Death drops
    // -----------------------------------------------------------------

    /**
     * Computes the death-drop list for a bot, based on its BotConfig
     * choices plus the equipment it had at the moment of death.
     *
     * Drop categories:
     *   Always:     equipped armor (unless Curse of Vanishing) + main hand + off-hand item (except totem)
     *   Carter:     16×Arrow, 16×PoweredRail, 5×TNTMinecart,
     *               <axe matching GearTier> (plain),
     *               Crossbow w/ QC III+MS (HTCarter) or Flame Bow w/ Power III+Flame (normal)
     *   Otherwise:  <axe matching GearTier> unless naked
     *   Mace kit:   Mace, 24×WindCharge
     *   Rich+:      32×GoldenApple, 2×SplashStrength II, 2×SplashSpeed II
     *   Below Rich: 32×CookedBeef
     */
    public static List<ItemStack> buildDeathDrops(BotConfig config,
                                                   ItemStack[] liveArmor,
                                                   ItemStack liveMainHand,
                                                   ItemStack liveOffHand) {
        // Order in the list is armor, main hand, off hand, axe, then kit items.
        List<ItemStack> drops = new ArrayList<>();

        // Drop the equipped armor; null/AIR slots are skipped.
        for (ItemStack piece : liveArmor) {
            // CurseOfVanishing pieces vanish on death — do not add them to the drop list
            if (piece != null && piece.getType() != Material.AIR && !config.isCurseOfVanishing()) {
                // Clones keep the drop list independent of the live equipment stacks.
                drops.add(piece.clone());
            }
        }

        // Hand slots
        if (liveMainHand != null && liveMainHand.getType() != Material.AIR)
            drops.add(liveMainHand.clone());
        // Off-hand: skip totem
        if (liveOffHand != null && liveOffHand.getType() != Material.AIR
                && liveOffHand.getType() != Material.TOTEM_OF_UNDYING)
            drops.add(liveOffHand.clone());

        if (config.isCarter()) {
            // Axe matching GearTier — plain
            Material axeMat = axeForTier(config.getGearTier());
            // A NAKED tier yields AIR, which is left out of the list.
            if (axeMat != Material.AIR) drops.add(new ItemStack(axeMat));

            // Carter drops are a fixed, static loadout
            drops.add(new ItemStack(Material.ARROW, 16));       // Ammo
            drops.add(new ItemStack(Material.POWERED_RAIL, 16));   // Rail supply
            drops.add(new ItemStack(Material.TNT_MINECART, 5));    // Cart supply
            if (config.isHTCarter()) {
                // The HTCarter crossbow and the flame bow are freshly built, so they do not
                // reflect the bot's current weapon state.
                drops.add(buildCrossbow());
            } else {
                drops.add(buildFlameBow());
            }
            // Carter bots return here, so mace, golden apple, potion and beef drops never apply to
            // them.
            return drops;
        }

        // Non-Carter: drop the axe matching GearTier, if any
        Material axeMat = axeForTier(config.getGearTier());
        // A NAKED tier yields AIR, which is left out of the list.
        if (axeMat != Material.AIR) drops.add(new ItemStack(axeMat));

        if (config.isMace()) {
            // The mace uses the configured enchant tier, matching buildMace's own rule.
            drops.add(buildMace(config.getEnchantTier()));
            // Fixed wind charge count, independent of charges left
            drops.add(new ItemStack(Material.WIND_CHARGE, 24));           // Wind charges
        }

        if (config.isRichOrAbove()) {
            drops.add(new ItemStack(Material.GOLDEN_APPLE, 32));
            ItemStack str2 = new ItemStack(Material.SPLASH_POTION, 2);
            PotionMeta strMeta = (PotionMeta) str2.getItemMeta();
            // 1600 ticks is 80 seconds at 20 ticks per second. Amplifier 1 means level II. The
            // true flag overwrites an existing effect of the same type.
            if (strMeta != null) { strMeta.addCustomEffect(new PotionEffect(PotionEffectType.STRENGTH,        1600, 1), true); str2.setItemMeta(strMeta); }
            drops.add(str2);
            ItemStack spd2 = new ItemStack(Material.SPLASH_POTION, 2);
            PotionMeta spdMeta = (PotionMeta) spd2.getItemMeta();
            if (spdMeta != null) { spdMeta.addCustomEffect(new PotionEffect(PotionEffectType.SPEED,           1600, 1), true); spd2.setItemMeta(spdMeta); }
            drops.add(spd2);
        } else {
            // Any config where isRichOrAbove is false gets beef instead of apples and potions.
            drops.add(new ItemStack(Material.COOKED_BEEF, 32));
        }

        return drops;
    }
}
