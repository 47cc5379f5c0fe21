/*
 * Tests a PvP bot spawned with /botspawn. It attacks a nearby player. When killed, it drops its
 * gear with its enchantments, plays the wither death sound, broadcasts the death and then leaves
 * the game. A tagged player head placed by a player revives it with the same loadout.
 * ServerSettings is shared across tests, so restoreSettings turns death sounds and messages back
 * on after each one.
 */
package com.talrato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A PvP bot's fight, death (drops, sound, message) and revival. */
class PvPBotTest {

    @AfterEach
    void restoreSettings() {
        ServerSettings.get().setDeathSounds(true);
        ServerSettings.get().setDeathMessages(true);
    }

    @Test
    void botNextToAPlayerAttacksIt() {
        // Alex is still unhurt four ticks after the spawn, and within 40 more ticks the bot has
        // hit him.
        Host host = new Host().run("join Alex", "op Alex", "as Alex /botspawn Bob", "tick 4");
        assertEquals(20, host.player("Alex").getHealth());
        host.run("tick 40");
        assertTrue(host.player("Alex").getHealth() < 20, host.output());
    }

    @Test
    void killedBotDropsItsDeathDropsAndARevivalHeadBringsItBackAsItWas() {
        // The count of 2 gives two bots, Bob1 and Bob2, and only Bob1 is killed.
        Host host = new Host().run("join Alex", "op Alex", "gamemode Alex creative",
                "as Alex /botspawn Bob iron normal pro totem sword 2", "tick 10");
        host.newOutput();
        // The first lethal hit pops the totem, the second kills.
        host.run("hit Alex Bob1 100", "hit Alex Bob1 100");
        String out = host.newOutput();
        for (String piece : new String[]{"HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS"}) {
            // Each iron armour piece drops with Protection 2.
            assertTrue(out.contains("[drop] 1 x IRON_" + piece + " {PROTECTION 2} at "), out);
        }
        assertTrue(out.contains("[drop] 1 x IRON_SWORD {SHARPNESS 2} at "), out);
        assertTrue(out.contains("[drop] 1 x IRON_AXE at "), out);
        assertTrue(out.contains("[drop] 32 x COOKED_BEEF at "), out);
        assertFalse(out.contains("TOTEM_OF_UNDYING at"), out);
        assertTrue(out.contains("[sound] ENTITY_WITHER_DEATH at "), out);
        assertTrue(out.contains("[broadcast] Bob1 was slain by Alex"), out);

        // Twenty ticks after death the bot leaves and the manager no longer knows it, while Bob2
        // stays.
        host.run("tick 20");
        assertTrue(host.newOutput().contains("[broadcast] Bob1 left the game"));
        assertFalse(host.plugin().getBotManager().botExists("Bob1"));
        assertTrue(host.plugin().getBotManager().botExists("Bob2"));

        // The head's tag names Bob1; placing it and waiting 80 ticks brings Bob1 back with its
        // enchanted armour and totem.
        host.run("give Alex hand PLAYER_HEAD 1 [talrato:revival:Bob1]", "place Alex 3 64 0", "tick 80");
        assertTrue(host.newOutput().contains("[broadcast] ☠ Bob1 has been revived by Alex!"));
        PlayerInventory inv = host.player("Bob1").getInventory();
        assertEquals(Material.IRON_CHESTPLATE, inv.getChestplate().getType());
        assertEquals(2, inv.getChestplate().getEnchantmentLevel(Enchantment.PROTECTION));
        assertEquals(Material.TOTEM_OF_UNDYING, inv.getItemInOffHand().getType());
    }

    @Test
    void deathSoundsAndMessagesOffSilenceDeaths() {
        Host host = new Host().run("join Alex", "op Alex", "gamemode Alex creative",
                "/botconfigure deathsounds off", "/botconfigure deathmessages false",
                "as Alex /botspawn Bob iron", "tick 10", "join Carl 30 64 0");
        host.newOutput();
        host.run("hit Alex Bob 100", "hit Alex Carl 100");
        String out = host.newOutput();
        assertTrue(host.player("Bob").isDead(), out);
        assertTrue(out.contains("[drop] 1 x IRON_HELMET"), out);
        assertFalse(out.contains("ENTITY_WITHER_DEATH"), out);
        assertFalse(out.contains("Bob was slain"), out);
        // Death messages are a PvP bot setting; a player's death is still told.
        assertTrue(out.contains("[broadcast] Carl was slain by Alex"), out);
    }
}
