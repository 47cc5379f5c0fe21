/*
 * Checks the rules beneath the PvP bots. These are the armour, weapons and death drops from
 * GearBuilder for each gear tier, enchant tier and PvP type, and BotConfig's team matching and
 * rich rule. Two Host-driven tests check how BotManager names, finds and frees bots. The
 * GearBuilder and BotConfig tests call static builders or the constructor directly, so no server
 * is needed for them. Armour arrays are indexed helmet, chestplate, leggings, boots, so index 2 is
 * the leggings.
 */
package com.talrato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.talrato.bot.BotConfig;
import com.talrato.bot.BotConfig.EnchantTier;
import com.talrato.bot.BotConfig.GearTier;
import com.talrato.bot.BotConfig.PvpType;
import com.talrato.manager.BotManager;
import com.talrato.util.GearBuilder;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** The rules under the PvP bots: GearBuilder's gear and drops, BotConfig's team and rich rules, BotManager's names. */
class BotRulesTest {

    /**
     * Builds a config named "B" with average skill and no offhand. It passes null and false for
     * the two values between the PvP type and cov, so each test varies only gear, enchants, type,
     * cov, mending, kit and team.
     */
    private static BotConfig cfg(GearTier gear, EnchantTier enchants, PvpType type, boolean cov, boolean mending,
                                 String kit, String team) {
        return new BotConfig("B", gear, enchants, BotConfig.SkillLevel.AVERAGE, BotConfig.OffhandItem.NONE, type,
                null, false, cov, mending, kit, team);
    }

    /**
     * This is the common case, with no cov, no mending, no kit and no team.
     */
    private static BotConfig cfg(GearTier gear, EnchantTier enchants, PvpType type) {
        return cfg(gear, enchants, type, false, false, null, null);
    }

    /**
     * Comparing with Map.of(...) checks the exact set of enchantments, so an extra one also fails
     * the test.
     */
    private static Map<Enchantment, Integer> ench(ItemStack item) {
        return item.getItemMeta().getEnchants();
    }

    private static List<Material> types(List<ItemStack> items) {
        return items.stream().map(ItemStack::getType).toList();
    }

    @Test
    void armourFollowsTierAndEnchants() {
        // The NAKED tier gives four null slots even with RICH enchants.
        assertArrayEquals(new ItemStack[4], GearBuilder.buildArmor(cfg(GearTier.NAKED, EnchantTier.RICH, PvpType.SWORD)));
        // The GOLD tier with BROKE enchants gives plain golden pieces in slot order.
        ItemStack[] gold = GearBuilder.buildArmor(cfg(GearTier.GOLD, EnchantTier.BROKE, PvpType.SWORD));
        assertEquals(List.of(Material.GOLDEN_HELMET, Material.GOLDEN_CHESTPLATE, Material.GOLDEN_LEGGINGS, Material.GOLDEN_BOOTS),
                types(List.of(gold)));
        for (ItemStack piece : gold) assertEquals(Map.of(), ench(piece));
        // Stacked is netherite with Protection IV whatever the enchant tier.
        for (ItemStack piece : GearBuilder.buildArmor(cfg(GearTier.STACKED, EnchantTier.BROKE, PvpType.SWORD))) {
            assertTrue(piece.getType().name().startsWith("NETHERITE_"), piece.toString());
            assertEquals(Map.of(Enchantment.PROTECTION, 4), ench(piece));
        }
        // Carter leggings get Blast Protection IV; mending adds Protection at the tier's level where it is missing.
        ItemStack[] carter = GearBuilder.buildArmor(cfg(GearTier.IRON, EnchantTier.NORMAL, PvpType.LTCARTER));
        assertEquals(Map.of(Enchantment.BLAST_PROTECTION, 4), ench(carter[2]));
        assertEquals(Map.of(Enchantment.PROTECTION, 2), ench(carter[0]));
        ItemStack legs = GearBuilder.buildArmor(cfg(GearTier.IRON, EnchantTier.NORMAL, PvpType.HTCARTER, false, true, null, null))[2];
        assertEquals(Map.of(Enchantment.BLAST_PROTECTION, 4, Enchantment.MENDING, 1, Enchantment.PROTECTION, 2), ench(legs));
    }

    @Test
    void swordFollowsTierAndEnchants() {
        // NAKED has no sword at all, so null is returned rather than an empty item.
        assertNull(GearBuilder.buildSword(GearTier.NAKED, EnchantTier.RICH));
        // The LEATHER tier maps to a wooden sword, and BROKE leaves it unenchanted.
        ItemStack wooden = GearBuilder.buildSword(GearTier.LEATHER, EnchantTier.BROKE);
        assertEquals(Material.WOODEN_SWORD, wooden.getType());
        assertEquals(Map.of(), ench(wooden));
        assertEquals(Map.of(Enchantment.SHARPNESS, 2), ench(GearBuilder.buildSword(GearTier.GOLD, EnchantTier.NORMAL)));
        assertEquals(Map.of(Enchantment.SHARPNESS, 5), ench(GearBuilder.buildSword(GearTier.DIAMOND, EnchantTier.DECENT)));
        // Like its armour, the STACKED sword is fixed at netherite with Sharpness V, even with
        // BROKE enchants.
        ItemStack stacked = GearBuilder.buildSword(GearTier.STACKED, EnchantTier.BROKE);
        assertEquals(Material.NETHERITE_SWORD, stacked.getType());
        assertEquals(Map.of(Enchantment.SHARPNESS, 5), ench(stacked));
    }

    @Test
    void maceFollowsEnchants() {
        // The mace depends only on the enchant tier: none for BROKE, Breach II for NORMAL, Density
        // III for DECENT and Density V for RICH.
        assertEquals(Map.of(), ench(GearBuilder.buildMace(EnchantTier.BROKE)));
        assertEquals(Map.of(Enchantment.BREACH, 2), ench(GearBuilder.buildMace(EnchantTier.NORMAL)));
        assertEquals(Map.of(Enchantment.DENSITY, 3), ench(GearBuilder.buildMace(EnchantTier.DECENT)));
        assertEquals(Map.of(Enchantment.DENSITY, 5), ench(GearBuilder.buildMace(EnchantTier.RICH)));
    }

    @Test
    void richDropsApplesAndPotionsAndCursedArmourVanishes() {
        // This config uses the DIAMOND tier, RICH enchants and cov on, and a totem is passed as
        // the offhand.
        BotConfig rich = cfg(GearTier.DIAMOND, EnchantTier.RICH, PvpType.SWORD, true, false, null, null);
        List<ItemStack> drops = GearBuilder.buildDeathDrops(rich, GearBuilder.buildArmor(rich),
                GearBuilder.buildSword(GearTier.DIAMOND, EnchantTier.RICH), new ItemStack(Material.TOTEM_OF_UNDYING));
        // The drops hold no armour and no totem: the sword, an axe of the same tier, 32 golden
        // apples, one Strength potion and two Speed potions, in that order.
        assertEquals(List.of(Material.DIAMOND_SWORD, Material.DIAMOND_AXE, Material.GOLDEN_APPLE,
                Material.SPLASH_POTION, Material.SPLASH_POTION), types(drops));
        assertEquals(32, drops.get(2).getAmount());
        PotionEffect strength = ((PotionMeta) drops.get(3).getItemMeta()).getCustomEffects().get(0);
        PotionEffect speed = ((PotionMeta) drops.get(4).getItemMeta()).getCustomEffects().get(0);
        assertEquals(PotionEffectType.STRENGTH, strength.getType());
        assertEquals(PotionEffectType.SPEED, speed.getType());
        // An amplifier of 1 means Strength II.
        assertEquals(1, strength.getAmplifier());
        assertEquals(2, drops.get(4).getAmount());
    }

    @Test
    void nakedMaceBotDropsNoAxeButItsMaceWindChargesAndBeef() {
        BotConfig mace = cfg(GearTier.NAKED, EnchantTier.DECENT, PvpType.NMACE);
        // The empty armour, an AIR main hand and a shield offhand give the shield back, then a
        // Density III mace from DECENT enchants, 24 wind charges and cooked beef. No axe is
        // dropped.
        List<ItemStack> drops = GearBuilder.buildDeathDrops(mace, new ItemStack[4], new ItemStack(Material.AIR),
                new ItemStack(Material.SHIELD));
        assertEquals(List.of(Material.SHIELD, Material.MACE, Material.WIND_CHARGE, Material.COOKED_BEEF), types(drops));
        assertEquals(3, drops.get(1).getEnchantmentLevel(Enchantment.DENSITY));
        assertEquals(24, drops.get(2).getAmount());
    }

    @Test
    void carterDropsItsCartLoadoutAndNoFood() {
        BotConfig ht = cfg(GearTier.GOLD, EnchantTier.RICH, PvpType.HTCARTER);
        // Even with null hand and offhand, the HTCARTER drops hold a golden axe, 16 arrows, 16
        // powered rails, 5 TNT minecarts and a crossbow with Quick Charge III and Multishot, and
        // no food.
        List<ItemStack> drops = GearBuilder.buildDeathDrops(ht, new ItemStack[4], null, null);
        assertEquals(List.of(Material.GOLDEN_AXE, Material.ARROW, Material.POWERED_RAIL, Material.TNT_MINECART,
                Material.CROSSBOW), types(drops));
        assertEquals(List.of(16, 16, 5), drops.subList(1, 4).stream().map(ItemStack::getAmount).toList());
        assertEquals(Map.of(Enchantment.QUICK_CHARGE, 3, Enchantment.MULTISHOT, 1), ench(drops.get(4)));
        List<ItemStack> lt = GearBuilder.buildDeathDrops(cfg(GearTier.GOLD, EnchantTier.RICH, PvpType.LTCARTER),
                new ItemStack[4], null, null);
        assertEquals(Map.of(Enchantment.FLAME, 1, Enchantment.POWER, 3), ench(lt.get(4)));
    }

    @Test
    void teamNamesIgnoreCaseAndNoTeamIsNobodysTeammate() {
        // The team name is stored in lower case, so "Red" matches "RED" but not "blue".
        BotConfig red = cfg(GearTier.IRON, EnchantTier.DECENT, PvpType.SWORD, false, false, null, "Red");
        assertEquals("red", red.getTeamName());
        assertTrue(red.isTeammate(cfg(GearTier.IRON, EnchantTier.DECENT, PvpType.SWORD, false, false, null, "RED")));
        assertFalse(red.isTeammate(cfg(GearTier.IRON, EnchantTier.DECENT, PvpType.SWORD, false, false, null, "blue")));
        // "none" and a blank name both mean no team, and a config without a team is never a
        // teammate, not even of another config without one.
        BotConfig none = cfg(GearTier.IRON, EnchantTier.DECENT, PvpType.SWORD, false, false, null, "none");
        assertFalse(none.hasTeam());
        assertFalse(none.isTeammate(cfg(GearTier.IRON, EnchantTier.DECENT, PvpType.SWORD, false, false, null, " ")));
        assertFalse(red.isTeammate(none));
    }

    @Test
    void richRuleTakesStackedOrRichButNeverNakedOrAKit() {
        // Rich-or-above means the STACKED tier with any enchants, or RICH enchants on any tier
        // except NAKED and a CUSTOM kit. NETHERITE with DECENT enchants does not count.
        assertTrue(cfg(GearTier.STACKED, EnchantTier.BROKE, PvpType.SWORD).isRichOrAbove());
        assertTrue(cfg(GearTier.LEATHER, EnchantTier.RICH, PvpType.SWORD).isRichOrAbove());
        assertFalse(cfg(GearTier.NETHERITE, EnchantTier.DECENT, PvpType.SWORD).isRichOrAbove());
        assertFalse(cfg(GearTier.NAKED, EnchantTier.RICH, PvpType.SWORD).isRichOrAbove());
        assertFalse(cfg(GearTier.CUSTOM, EnchantTier.RICH, PvpType.SWORD, false, false, "tank", null).isRichOrAbove());
    }

    @Test
    void spawnSkipsTakenNamesAndLooksNamesUpInAnyCase() {
        // The second block asks for bob1 to bob3. bob2 is taken by the earlier Bob2 without regard
        // to case, so two bots are spawned and one name is reported as taken.
        Host host = new Host().run("cmdblock 0 63 0 /botspawn Bob2 gold", "cmdblock 0 63 0 /botspawn bob gold broke noob none sword 3");
        String out = host.newOutput();
        assertTrue(out.contains("[command block] Spawned 2 PvP bot(s).\n[command block] 1 bot name(s) already taken."), out);
        BotManager bm = host.plugin().getBotManager();
        // Lookup ignores case, so "BOB1" finds the bot spawned as bob1.
        assertTrue(bm.botExists("BOB1") && bm.botExists("bob3"));
        assertEquals(3, bm.getBotCount());
        // Bob2 is still the bot spawned first, with the default decent enchants.
        assertEquals(EnchantTier.DECENT, bm.getAllBots().stream()
                .filter(b -> b.getName().equals("Bob2")).findFirst().orElseThrow().getConfig().getEnchantTier());
    }

    @Test
    void removedBotLeavesTheWorldAndTheEntityIndexAndFreesItsName() {
        // Solo and Duo1 to Duo2 are spawned, and ten ticks let them join before their entity UUIDs
        // are read.
        Host host = new Host().run("cmdblock 0 63 0 /botspawn Solo iron", "cmdblock 5 63 0 /botspawn Duo iron normal noob none sword 2",
                "tick 10");
        BotManager bm = host.plugin().getBotManager();
        UUID solo = host.player("Solo").getUniqueId();
        UUID duo1 = host.player("Duo1").getUniqueId();
        // A count of 1 takes the name as it is.
        assertEquals(1, bm.removeBots("Solo", 1));
        // Removal by a lower-case name works, and both UUIDs then drop out of the entity index.
        // Only Duo2 stays in the world.
        assertTrue(bm.removeBot("duo1"));
        assertNull(bm.getBotByEntityUUID(solo));
        assertNull(bm.getBotByEntityUUID(duo1));
        assertEquals(1, host.server.getServer().getWorlds().get(0).getPlayers().size());
        // Spawning a second Solo succeeds, which shows that the name was freed.
        host.run("cmdblock 0 63 0 /botspawn Solo iron");
        assertTrue(host.newOutput().contains("Spawned 1 PvP bot(s)."));
    }
}
