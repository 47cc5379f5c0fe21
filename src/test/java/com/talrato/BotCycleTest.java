/*
 * Drives a Host with scripted lines to test /spawnbotcycle and /cycleset. Each test checks the
 * text written since the last newOutput() call and the friendly bots that BotManager holds. The
 * tests cover starting and stopping the cycle, pausing and resuming as players leave or arrive,
 * and rejected interval input.
 */
package com.talrato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrato.bot.FriendlyBot;
import com.talrato.manager.BotManager;

import org.junit.jupiter.api.Test;

/** /spawnbotcycle and /cycleset. */
class BotCycleTest {

    @Test
    void consoleStartSpawnsFriendlyBotsAndStopEndsTheCycle() {
        // Without a prior /cycleset, the start message reports the default interval of 1–13s. 13
        // seconds at 20 ticks a second is the 260 ticks waited below.
        Host host = new Host().run("join Alex", "/spawnbotcycle 0 64 0 start");
        assertTrue(host.newOutput().contains("[console] Bot cycle started at 0, 64, 0. Interval: 1–13s."));
        // The first spawn comes within 260 ticks.
        host.run("tick 260");
        BotManager bm = host.plugin().getBotManager();
        assertFalse(bm.getAllFriendlyBots().isEmpty());

        // Ten ticks after the stop, bots that were already spawned are still alive, and each of
        // them had its join broadcast.
        host.run("/spawnbotcycle stop", "tick 10");
        String out = host.newOutput();
        assertTrue(out.contains("[console] Bot cycle stopped."), out);
        for (FriendlyBot bot : bm.getAllFriendlyBots()) {
            assertTrue(bot.isAlive());
            assertTrue(out.contains("[broadcast] " + bot.getName() + " joined the game"), out);
        }
        int count = bm.getAllFriendlyBots().size();
        // 600 ticks is 30 seconds, longer than any 13-second interval, so a bot count that stays
        // the same shows that no spawn happened after the stop.
        host.run("tick 600");
        assertEquals(count, bm.getAllFriendlyBots().size());
        assertFalse(host.newOutput().contains("[BotCycle]"));
    }

    @Test
    void pausesWithNoPlayerNearAndResumesWhenOneJoins() {
        // Alex starts about 14 blocks from the cycle's origin, and /cycleset 1 1 fixes the
        // interval at one second, or 20 ticks.
        Host host = new Host().run("join Alex 10 64 10", "/cycleset 1 1", "/spawnbotcycle 0 64 0 start");
        assertTrue(host.newOutput().contains("Interval: 1–1s."));
        // The cycle's own bots, near the origin, are no players: they must not keep it running.
        host.run("tick 40", "tp Alex 900 64 900", "tick 59");
        BotManager bm = host.plugin().getBotManager();
        assertFalse(bm.getAllFriendlyBots().isEmpty());
        // After 40 ticks near the origin and then 59 ticks with Alex far away, no pause has been
        // announced yet; the next tick brings it.
        assertFalse(host.newOutput().contains("pausing"));
        host.run("tick 1");
        // Alex at (900, 64, 900) is about 1273 blocks from (0, 64, 0), beyond the 500-block range.
        assertTrue(host.newOutput().contains("[broadcast] [BotCycle] No players within 500 blocks — pausing."));
        int count = bm.getAllFriendlyBots().size();
        host.run("tick 200");
        // A bot count unchanged over 200 paused ticks shows that the paused cycle spawns nothing.
        assertEquals(count, bm.getAllFriendlyBots().size());

        // Bea joins at (10, 64, 10), back within range, and the resume broadcast comes within 100
        // ticks.
        host.run("join Bea 10 64 10", "tick 100");
        assertTrue(host.newOutput().contains("[broadcast] [BotCycle] Player detected — resuming."));
    }

    @Test
    void cyclesetRefusesNonIntegers() {
        // The rejected /cycleset changes nothing, so the cycle started next still reports the
        // default 1–13s.
        Host host = new Host().run("/cycleset a b", "/spawnbotcycle 0 64 0 start");
        String out = host.newOutput();
        assertTrue(out.contains("[console] Both values must be integers."), out);
        assertTrue(out.contains("Interval: 1–13s."), out);
    }
}
