/*
 * Drives a Host through /botspawn and checks what it creates: names, worn and held gear, potion
 * effects, positions and configs. It also checks tab completion and the messages for refused
 * input. Most tests use Alex, an op in creative, as the sender, and read the bots back through
 * BotManager and the Host's player lookup. The positional arguments run name, gear, enchants,
 * skill, offhand, PvP type and count, followed by options such as cov, mending, wl: and team:.
 */
package com.talrato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.talrato.bot.BotConfig;
import com.talrato.bot.PvPBot;
import com.talrato.manager.BotManager;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /botspawn: what it spawns, its options and its refusals. */
class BotSpawnTest {

    /**
     * refusalsSayWhyAndSpawnNothing sets the shared bot limit to 2, so it is put back to 150 for
     * the other tests.
     */
    @AfterEach
    void restoreSettings() {
        ServerSettings.get().setBotLimit(150);
    }

    /** Alex, an op in creative, whom the bots leave alone. */
    private static Host withAlex() {
        return new Host().run("join Alex", "op Alex", "gamemode Alex creative");
    }

    /**
     * Reads the armour slots in helmet, chestplate, leggings, boots order, matching the Material
     * names built in the loop.
     */
    private static ItemStack[] armour(PlayerInventory inv) {
        return new ItemStack[]{inv.getHelmet(), inv.getChestplate(), inv.getLeggings(), inv.getBoots()};
    }

    @Test
    void spawnsNumberedBotsInTheirTiersEnchantedGear() {
        // With a count of 3, the bots are named Bob1, Bob2 and Bob3, with no plain "Bob" and no
        // Bob4. Each wears iron with Protection II, holds an iron sword with Sharpness II and has
        // a totem in the offhand.
        Host host = withAlex().run("as Alex /botspawn Bob iron normal pro totem sword 3", "tick 10");
        String out = host.newOutput();
        assertTrue(out.contains("[to Alex] Spawned 3 PvP bot(s)."), out);
        BotManager bm = host.plugin().getBotManager();
        assertEquals(3, bm.getBotCount());
        assertFalse(bm.botExists("Bob") || bm.botExists("Bob4"));
        for (int i = 1; i <= 3; i++) {
            assertTrue(out.contains("[broadcast] Bob" + i + " joined the game"), out);
            PlayerInventory inv = host.player("Bob" + i).getInventory();
            String[] kinds = {"HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS"};
            ItemStack[] worn = armour(inv);
            for (int k = 0; k < 4; k++) {
                assertEquals(Material.valueOf("IRON_" + kinds[k]), worn[k].getType());
                assertEquals(Map.of(Enchantment.PROTECTION, 2), worn[k].getItemMeta().getEnchants());
            }
            assertEquals(Material.IRON_SWORD, inv.getItemInMainHand().getType());
            assertEquals(2, inv.getItemInMainHand().getEnchantmentLevel(Enchantment.SHARPNESS));
            assertEquals(Material.TOTEM_OF_UNDYING, inv.getItemInOffHand().getType());
            assertEquals(BotConfig.SkillLevel.PRO, bm.getBotByEntityUUID(host.player("Bob" + i).getUniqueId()).getConfig().getSkillLevel());
        }
    }

    @Test
    void defaultsAreOneDiamondDecentBotUnderTheGivenName() {
        // With only a name given, the defaults are one bot with diamond armour, Protection III,
        // Sharpness V, average skill and the sword type.
        Host host = withAlex().run("as Alex /botspawn Solo", "tick 10");
        assertTrue(host.newOutput().contains("[to Alex] Spawned 1 PvP bot(s)."));
        PlayerInventory inv = host.player("Solo").getInventory();
        assertEquals(Material.DIAMOND_CHESTPLATE, inv.getChestplate().getType());
        assertEquals(3, inv.getChestplate().getEnchantmentLevel(Enchantment.PROTECTION));
        assertEquals(5, inv.getItemInMainHand().getEnchantmentLevel(Enchantment.SHARPNESS));
        // An empty offhand may come back as null or as AIR, so null is read as AIR.
        assertEquals(Material.AIR, inv.getItemInOffHand() == null ? Material.AIR : inv.getItemInOffHand().getType());
        BotConfig config = host.plugin().getBotManager().getAllBots().iterator().next().getConfig();
        assertEquals(BotConfig.SkillLevel.AVERAGE, config.getSkillLevel());
        assertEquals(BotConfig.PvpType.SWORD, config.getPvpType());
    }

    @Test
    void randomNameGivesEachBotItsOwnName() {
        // The <r4nd0m> tag gives each of the five bots a distinct name of 3 to 16 characters that
        // does not contain the tag.
        Host host = withAlex().run("as Alex /botspawn <r4nd0m> leather broke noob none sword 5");
        assertTrue(host.newOutput().contains("[to Alex] Spawned 5 PvP bot(s)."));
        Set<String> names = host.plugin().getBotManager().getAllBots().stream()
                .map(PvPBot::getName).collect(Collectors.toSet());
        assertEquals(5, names.size(), names.toString());
        for (String name : names) {
            assertTrue(name.length() >= 3 && name.length() <= 16 && !name.contains("r4nd0m"), name);
        }
    }

    @Test
    void invisTagMakesTheBotInvisibleAndLeavesTheName() {
        // The <invis> prefix is taken off the name and gives the bot the invisibility effect.
        Host host = withAlex().run("as Alex /botspawn <invis>Ghost", "tick 10");
        assertTrue(host.plugin().getBotManager().botExists("Ghost"));
        assertTrue(host.player("Ghost").getActivePotionEffects().stream()
                .map(PotionEffect::getType).anyMatch(PotionEffectType.INVISIBILITY::equals));
    }

    private static void assertAt(Host host, String name, double x, double y, double z) {
        Location at = host.player(name).getLocation();
        assertEquals(x, at.getX(), 1e-6, name);
        assertEquals(y, at.getY(), 1e-6, name);
        assertEquals(z, at.getZ(), 1e-6, name);
    }

    @Test
    void cofSpreadsBotsOnAnArcBeforeThePlayerOrAroundACommandBlock() {
        // yaw 90 faces -X: the 90-degree arc runs from -X+Z through -X to -X-Z, 3 blocks out.
        Host host = withAlex().run("tp Alex 10 64 5 90", "as Alex /botspawn <cof>X iron normal noob none sword 3");
        assertTrue(host.newOutput().contains("[to Alex] Spawned 3 PvP bot(s)."));
        // d = 3/√2 ≈ 2.121, the X and Z offset of a point 3 blocks out at 45°. X2 sits straight
        // ahead at x = 10 - 3 = 7.
        double d = 3 / Math.sqrt(2);
        assertAt(host, "X1", 10 - d, 64, 5 + d);
        assertAt(host, "X2", 7, 64, 5);
        assertAt(host, "X3", 10 - d, 64, 5 - d);

        // A command block spreads them on a full circle around its block + (0.5, 3, 0.5).
        host.run("cmdblock 20 63 20 /botspawn <cof>C iron normal noob none sword 2");
        assertTrue(host.newOutput().contains("[command block] Spawned 2 PvP bot(s)."));
        assertAt(host, "C1", 20.5, 66, 23.5);
        assertAt(host, "C2", 20.5, 66, 17.5);
    }

    @Test
    void covAndMendingEnchantTheGear() {
        Host host = withAlex().run("as Alex /botspawn M iron normal noob none sword 1 cov mending", "tick 10");
        PlayerInventory inv = host.player("M").getInventory();
        for (ItemStack piece : armour(inv)) {
            assertEquals(1, piece.getEnchantmentLevel(Enchantment.VANISHING_CURSE), piece.toString());
            assertEquals(1, piece.getEnchantmentLevel(Enchantment.MENDING), piece.toString());
            assertEquals(2, piece.getEnchantmentLevel(Enchantment.PROTECTION), piece.toString());
        }
        assertEquals(1, inv.getItemInMainHand().getEnchantmentLevel(Enchantment.MENDING));
    }

    @Test
    void botLeavesWhitelistedPlayersAlone() {
        // Alex, whitelisted as 'alex', stands on the bot; Carl stands a block away.
        Host host = new Host().run("join Alex", "op Alex", "join Carl 1 64 0",
                "as Alex /botspawn W diamond decent average none sword 1 wl:nobody,alex", "tick 200");
        assertTrue(host.player("Carl").getHealth() < 20, host.output());
        assertEquals(20, host.player("Alex").getHealth(), host.output());
    }

    @Test
    void kitSetsTheDefaultOffhandAndPvpType() {
        // The kit is saved from Alex's mace and shield. Spawning with the kit's name as the gear
        // gives the CUSTOM tier, and the kit also supplies the default offhand and the NMACE type.
        Host host = withAlex().run("give Alex hand MACE", "give Alex offhand SHIELD",
                "as Alex /custombotkit save smash", "as Alex /botspawn S smash");
        BotConfig config = host.plugin().getBotManager().getAllBots().iterator().next().getConfig();
        assertEquals(BotConfig.GearTier.CUSTOM, config.getGearTier());
        assertEquals("smash", config.getCustomKitName());
        assertEquals(BotConfig.OffhandItem.SHIELD, config.getOffhandItem());
        assertEquals(BotConfig.PvpType.NMACE, config.getPvpType());
    }

    @Test
    void refusalsSayWhyAndSpawnNothing() {
        // A team "red" and a kit "tank" are created first, which is why the refusals list them.
        Host host = withAlex().run("join Carl", "/botteam create red",
                "give Alex hand DIAMOND_SWORD", "as Alex /custombotkit save tank");
        host.newOutput();
        // Each line fails for a different reason: no permission, the console sender, unknown gear,
        // a count of 0, a non-numeric count, an unknown team and an unknown option. The two bad
        // counts share one message.
        host.run("as Carl /botspawn Bob", "/botspawn Bob",
                "as Alex /botspawn Bob wood",
                "as Alex /botspawn Bob iron normal pro totem sword 0",
                "as Alex /botspawn Bob iron normal pro totem sword two",
                "as Alex /botspawn Bob iron normal pro totem sword 1 team:blue",
                "as Alex /botspawn Bob iron normal pro totem sword 1 fast");
        String out = host.newOutput();
        assertTrue(out.contains("[to Carl] You don't have permission."), out);
        assertTrue(out.contains("[console] Command blocks or players only — console has no world position."), out);
        assertTrue(out.contains("[to Alex] Invalid gear. Choose: naked, leather, gold, iron, diamond, netherite, stacked, tank"), out);
        assertEquals(2, out.split("Invalid count. Use a whole number of at least 1.", -1).length - 1, out);
        assertTrue(out.contains("[to Alex] Unknown team 'blue'. Teams: red"), out);
        assertTrue(out.contains("[to Alex] Invalid option 'fast'."), out);
        assertFalse(out.contains("Spawned"), out);
        assertEquals(0, host.plugin().getBotManager().getBotCount());

        // The limit counts the live bots: 2 fit under a limit of 2, a third does not.
        host.run("/botconfigure botlimit 2", "as Alex /botspawn Bob iron normal pro totem sword 2", "as Alex /botspawn Extra");
        out = host.newOutput();
        assertTrue(out.contains("[to Alex] Spawned 2 PvP bot(s)."), out);
        assertTrue(out.contains("[to Alex] That would pass the bot limit of 2."), out);
        assertEquals(2, host.plugin().getBotManager().getBotCount());
    }

    @Test
    void tabCompletesEachPositionAndTheOptions() {
        Host host = withAlex().run("/botteam create red", "give Alex hand DIAMOND_SWORD", "as Alex /custombotkit save tank");
        host.newOutput();
        // Completion follows the position of the argument: after the name it offers gear including
        // the saved kit, after the offhand it offers PvP types, and after an option it offers the
        // options, with team:red built from the existing team.
        host.run("tab Alex /botspawn Bob ", "tab Alex /botspawn Bob iron normal pro totem ",
                "tab Alex /botspawn Bob iron normal pro totem sword 3 cov ");
        String out = host.newOutput();
        assertTrue(out.contains("[tab] naked, leather, gold, iron, diamond, netherite, stacked, tank"), out);
        assertTrue(out.contains("[tab] sword, nmace, htcarter, ltcarter"), out);
        assertTrue(out.contains("[tab] cov, mending, wl:, team:red"), out);
    }
}
