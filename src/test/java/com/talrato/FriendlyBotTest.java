/*
 * Checks friendly bots from start to end. A bot spawns with a gear tier, its join is broadcast,
 * and it fights back once hit. It can be placed with the <cof> prefix and removed by name or with
 * 'all'. BotManager's lookups are checked against the world's player list, and names match
 * regardless of case.
 */
package com.talrato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrato.manager.BotManager;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** /spawnfriendlybot, the friendly bot's life and /friendlybotremove. */
class FriendlyBotTest {

    /**
     * Every test starts with Alex joined and made an operator.
     */
    private static Host withAlex() {
        return new Host().run("join Alex", "op Alex");
    }

    @Test
    void spawnedBotJoinsAndWearsItsTiersArmour() {
        Host host = withAlex().run("as Alex /spawnfriendlybot Fred iron", "tick 20");
        String out = host.newOutput();
        assertTrue(out.contains("[to Alex] Spawned friendly bot 'Fred' with iron gear."), out);
        assertTrue(out.contains("[broadcast] Fred joined the game"), out);
        Player fred = host.player("Fred");
        assertEquals(Material.IRON_HELMET, fred.getInventory().getHelmet().getType());
        assertEquals(Material.IRON_CHESTPLATE, fred.getInventory().getChestplate().getType());
        assertEquals(Material.IRON_LEGGINGS, fred.getInventory().getLeggings().getType());
        assertEquals(Material.IRON_BOOTS, fred.getInventory().getBoots().getType());
        assertTrue(host.plugin().getBotManager().friendlyBotExists("fred"));
    }

    @Test
    void hitBotFightsBack() {
        Host host = withAlex().run("as Alex /spawnfriendlybot Fred iron", "tick 10");
        // Alex is at full health after ten ticks, so the bot has not attacked before being hit.
        assertEquals(20, host.player("Alex").getHealth());
        host.run("hit Alex Fred 1", "tick 60");
        // One point of damage leaves Fred at 19, and the 60 ticks give him time to strike back.
        assertEquals(19, host.player("Fred").getHealth());
        assertTrue(host.player("Alex").getHealth() < 20, host.output());
    }

    @Test
    void cofSpawnsThreeBlocksAlongWhereThePlayerLooks() {
        // yaw 90 faces -X
        Host host = withAlex().run("tp Alex 10 64 5 90", "as Alex /spawnfriendlybot <cof>Fred iron");
        assertTrue(host.newOutput().contains("[to Alex] Spawned friendly bot 'Fred' with iron gear."));
        Location at = host.player("Fred").getLocation();
        // Three blocks along -X from x 10 gives x 7, with y and z unchanged.
        assertEquals(7, at.getX(), 1e-6);
        assertEquals(64, at.getY(), 1e-6);
        assertEquals(5, at.getZ(), 1e-6);
    }

    @Test
    void removeOneByNameAndAnswerForUnknown() {
        Host host = withAlex().run("as Alex /spawnfriendlybot Fred", "as Alex /spawnfriendlybot Gus", "tick 10");
        Player fred = host.player("Fred");
        host.newOutput();
        host.run("as Alex /friendlybotremove fred");
        String out = host.newOutput();
        // The removed bot leaves the game like a player and is gone from the world's player list.
        assertTrue(out.contains("[broadcast] Fred left the game"), out);
        assertTrue(out.contains("[to Alex] Removed friendly bot 'fred'."), out);
        BotManager bm = host.plugin().getBotManager();
        assertFalse(bm.friendlyBotExists("Fred"));
        assertTrue(bm.friendlyBotExists("Gus"));
        assertFalse(host.server.getServer().getWorlds().get(0).getPlayers().contains(fred));

        // A second removal of the same name finds nothing, answers with the name as typed, and
        // leaves Gus alone.
        host.run("as Alex /friendlybotremove Fred");
        out = host.newOutput();
        assertTrue(out.contains("[to Alex] No friendly bot named 'Fred'."), out);
        assertFalse(out.contains("left the game"), out);
        assertTrue(bm.friendlyBotExists("Gus"));
    }

    @Test
    void removeAll() {
        Host host = withAlex().run("as Alex /spawnfriendlybot Fred", "as Alex /spawnfriendlybot Gus", "tick 10");
        host.newOutput();
        host.run("as Alex /friendlybotremove all");
        String out = host.newOutput();
        assertTrue(out.contains("[to Alex] Removed 2 friendly bot(s)."), out);
        assertTrue(out.contains("[broadcast] Fred left the game") && out.contains("[broadcast] Gus left the game"), out);
        assertTrue(host.plugin().getBotManager().getAllFriendlyBots().isEmpty());
        // Once both bots are gone, only Alex is left among the world's players.
        assertEquals(1, host.server.getServer().getWorlds().get(0).getPlayers().size());
    }
}
