/*
 * Drives a Host through /botremove and /botconfigure and checks the console replies, broadcasts,
 * BotManager's counts, the players in the first world, and the values kept in ServerSettings. Most
 * removal tests start from four bots spawned by command blocks. The configure tests write to
 * ServerSettings, which is reached through a static get(), so its values outlive each Host. For
 * that reason every test is followed by a reset to a bot limit of 150 and both switches on.
 */
package com.talrato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrato.manager.BotManager;

import org.bukkit.World;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /botremove and /botconfigure. */
class BotRemoveConfigureTest {

    /**
     * This puts back the values that the other tests expect, such as the 150 limit that
     * playerWithoutPermissionIsRefused asserts.
     */
    @AfterEach
    void restoreSettings() {
        ServerSettings.get().setBotLimit(150);
        ServerSettings.get().setDeathSounds(true);
        ServerSettings.get().setDeathMessages(true);
    }

    /** Bob1..Bob3 and Solo, around a command block, with nobody to fight. */
    private static Host withBots() {
        // The first block spawns Bob1, Bob2 and Bob3 with a count of 3, and the second spawns
        // Solo. Ten ticks let them join, and newOutput() then discards the spawn messages so that
        // each test reads only its own.
        Host host = new Host().run("cmdblock 0 63 0 /botspawn Bob iron normal noob none sword 3",
                "cmdblock 9 63 0 /botspawn Solo iron", "tick 10");
        host.newOutput();
        return host;
    }

    /**
     * Bots are counted here as players in the first world, which checks that a removed bot has
     * also left the world.
     */
    private static int worldPlayers(Host host) {
        World world = host.server.getServer().getWorlds().get(0);
        return world.getPlayers().size();
    }

    @Test
    void removeOneByNameAndAnswerForUnknown() {
        // Lookup ignores case: "bob2" removes Bob2 and the reply echoes the typed name. The second
        // command then finds no Bob2, and four bots minus one leaves three.
        Host host = withBots().run("/botremove bob2", "/botremove Bob2");
        String out = host.newOutput();
        assertTrue(out.contains("[console] Removed PvP bot 'bob2'."), out);
        assertTrue(out.contains("[broadcast] Bob2 left the game"), out);
        assertTrue(out.contains("[console] No PvP bot named 'Bob2'."), out);
        BotManager bm = host.plugin().getBotManager();
        assertFalse(bm.botExists("Bob2"));
        assertEquals(3, bm.getBotCount());
        assertEquals(3, worldPlayers(host));
    }

    @Test
    void removeNumberedBotsQuietly() {
        // A name with a count removes the numbered bots Bob1 to Bob3 without any "left the game"
        // broadcast and keeps Solo, which leaves one bot.
        Host host = withBots().run("/botremove Bob 3");
        String out = host.newOutput();
        assertTrue(out.contains("[console] Removed 3 PvP bot(s)."), out);
        assertFalse(out.contains("left the game"), out);
        assertTrue(host.plugin().getBotManager().botExists("Solo"));
        assertEquals(1, host.plugin().getBotManager().getBotCount());
        assertEquals(1, worldPlayers(host));
    }

    @Test
    void removeAllAndUsage() {
        // A missing name, a non-numeric count and a count of 0 each print the usage once. With
        // limit -1, split keeps trailing empty parts, so the number of parts minus one equals the
        // number of matches.
        Host host = withBots().run("/botremove", "/botremove Bob none", "/botremove Bob 0");
        String out = host.newOutput();
        assertEquals(3, out.split("Usage: /botremove <name> \\[count\\] \\| /botremove all", -1).length - 1, out);
        assertEquals(4, host.plugin().getBotManager().getBotCount());

        host.run("/botremove all");
        assertTrue(host.newOutput().contains("[console] Removed 4 PvP bot(s)."));
        assertEquals(0, host.plugin().getBotManager().getBotCount());
        assertEquals(0, worldPlayers(host));
    }

    @Test
    void configureStoresClampedLimitAndSwitches() {
        // A limit of 1000 is clamped to 500. "off" and "false" both turn a switch off, and the
        // bare command lists all three settings.
        Host host = new Host().run("/botconfigure botlimit 1000", "/botconfigure deathsounds off",
                "/botconfigure deathmessages false", "/botconfigure");
        String out = host.newOutput();
        assertTrue(out.contains("[console] Bot limit set to 500."), out);
        assertTrue(out.contains("[console] Death sounds off."), out);
        assertTrue(out.contains("[console] Death messages off."), out);
        assertTrue(out.contains("[console]   botlimit: 500\n[console]   deathsounds: off\n[console]   deathmessages: off"), out);
        assertEquals(500, ServerSettings.get().getBotLimit());
        assertFalse(ServerSettings.get().isDeathSounds());
        assertFalse(ServerSettings.get().isDeathMessages());

        // "maybe", "many" and the unknown key "speed" each print the usage, for three in all. Only
        // the valid "on" takes effect, and the limit stays at 500.
        host.run("/botconfigure deathsounds on", "/botconfigure deathsounds maybe", "/botconfigure botlimit many",
                "/botconfigure speed 3");
        out = host.newOutput();
        assertTrue(out.contains("[console] Death sounds on."), out);
        assertTrue(ServerSettings.get().isDeathSounds());
        assertEquals(3, out.split("Usage: /botconfigure", -1).length - 1, out);
        assertEquals(500, ServerSettings.get().getBotLimit());
    }

    @Test
    void playerWithoutPermissionIsRefused() {
        // Carl is not an op, and being in creative does not give him permission, so both commands
        // are refused and the four bots and the 150 limit are unchanged.
        Host host = withBots().run("join Carl", "gamemode Carl creative", "as Carl /botremove all",
                "as Carl /botconfigure botlimit 5");
        String out = host.newOutput();
        assertEquals(2, out.split("\\[to Carl\\] You don't have permission.", -1).length - 1, out);
        assertEquals(4, host.plugin().getBotManager().getBotCount());
        assertEquals(150, ServerSettings.get().getBotLimit());
    }

    @Test
    void configureTabCompletesNamesThenValues() {
        // The trailing space asks for the next argument: first the setting names, then on and off
        // for a switch.
        Host host = new Host().run("tab console /botconfigure ", "tab console /botconfigure deathmessages ");
        String out = host.newOutput();
        assertTrue(out.contains("[tab] botlimit, deathsounds, deathmessages"), out);
        assertTrue(out.contains("[tab] on, off"), out);
    }
}
