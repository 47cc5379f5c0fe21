/*
 * Tests the manhunt event started with /pvpbotevent. Hunters spawned as Citizens NPCs chase a
 * named player while a boss bar shows to the target. The event ends when the target dies, when the
 * duration runs out, or when it is stopped. The started helper joins Alex as an operator, runs any
 * setup lines, discards the output so far and starts the hunt on Alex. npcs counts what the
 * Citizens NPC registry holds, so each ending can be checked to remove every hunter.
 */
package com.talrato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import net.citizensnpcs.api.CitizensAPI;

class ManhuntTest {

    /**
     * The extra lines run before the start, so a test can make Alex a spectator, whom the hunters
     * ignore.
     */
    private static Host started(String difficulty, String... before) {
        Host host = new Host().run("join Alex", "op Alex");
        host.run(before);
        host.newOutput();
        return host.run("/pvpbotevent start manhunt " + difficulty + " Alex");
    }

    /**
     * Walks the registry once and counts its entries.
     */
    private static long npcs() {
        long n = 0;
        for (var npc : CitizensAPI.getNPCRegistry()) n++;
        return n;
    }

    @Test
    void startSpawnsThreeHuntersShowsTheBarAndBroadcasts() {
        // Eight ticks are enough for the three normal-difficulty hunters to join and land a hit.
        Host host = started("normal").run("tick 8");
        String out = host.newOutput();
        assertTrue(out.contains("[console] Manhunt started on Alex (normal)."), out);
        assertTrue(out.contains("[broadcast] === MANHUNT EVENT STARTED ==="), out);
        assertTrue(out.contains("[broadcast] Target: Alex"), out);
        assertTrue(out.contains("[broadcast] Hunters: 3"), out);
        assertTrue(out.contains("[bossbar to Alex] shown: "), out);
        assertEquals(1, host.player("Alex").getBossBars().size());
        for (int i = 1; i <= 3; i++) assertTrue(out.contains("Hunter_" + i + " joined the hunt!"), out);
        // Normal difficulty brings three hunters, so no fourth name may appear.
        assertFalse(out.contains("Hunter_4"), out);
        assertTrue(host.plugin().getEventManager().isRunning());
        // The hunters stand on Alex and hit at once.
        assertTrue(host.player("Alex").getHealth() < 20);
    }

    @Test
    void targetDeathEndsWithHuntersWin() {
        Host host = started("normal").run("tick 200");
        String out = host.newOutput();
        assertTrue(host.player("Alex").isDead());
        assertTrue(out.contains("Alex WAS KILLED — HUNTERS WIN!"), out);
        // The killing hit removes the hunters; the hitter's AI run must not fail after it.
        assertFalse(out.contains("[WARNING] Task of TalraTo threw"), out);
        assertTrue(out.contains("[bossbar to Alex] hidden"), out);
        assertTrue(out.contains("Hunter_3 has left the hunt."), out);
        assertTrue(host.player("Alex").getBossBars().isEmpty());
        // Every hunter NPC must be gone from the registry once the target has died.
        assertEquals(0, npcs());
        assertFalse(host.plugin().getEventManager().isRunning());
    }

    @Test
    void survivingTheSetDurationEndsWithSurvived() {
        // Alex is not an operator here; the duration of 10 seconds, which is 200 ticks, is set
        // from the console.
        Host host = new Host().run("join Alex", "/pvpboteventtime 10");
        assertTrue(host.newOutput().contains("[console] Event duration set to 10s."));
        // Hunters skip spectators, so Alex lives through it.
        host.run("gamemode Alex spectator", "/pvpbotevent start manhunt easy Alex", "tick 190");
        // At tick 190 the 200-tick duration has not yet run out; the next 20 ticks pass it.
        assertFalse(host.newOutput().contains("SURVIVED"));
        host.run("tick 20");
        String out = host.newOutput();
        assertTrue(out.contains("=== Alex SURVIVED THE MANHUNT! ==="), out);
        assertTrue(out.contains("[bossbar to Alex] hidden"), out);
        // Easy difficulty starts with Hunter_1 alone.
        assertTrue(out.contains("Hunter_1 has left the hunt."), out);
        assertFalse(host.plugin().getEventManager().isRunning());
        assertEquals(0, npcs());
    }

    @Test
    void hunterUpgradesWithin6000TicksAndAKilledOneComesBackALevelLower() {
        Host host = started("easy", "gamemode Alex spectator");
        String out = "";
        // Ticks in steps of ten and stops at the first upgrade message, giving up after 6000
        // ticks. Alex as a spectator cannot be killed, so the event cannot end early.
        for (int t = 0; t < 6000 && !out.contains("upgraded"); t += 10) {
            host.run("tick 10");
            out += host.newOutput();
        }
        assertTrue(out.contains("Hunter_1 upgraded to level 1!"), "no upgrade within 6000 ticks");
        // A level 1 hunter holds a stone sword.
        assertEquals(Material.STONE_SWORD, host.player("Hunter_1").getInventory().getItemInMainHand().getType());

        host.run("hit Alex Hunter_1 100");
        out = host.newOutput();
        // The killed hunter drops its beef and sword and is set to come back one level lower.
        assertTrue(out.contains("Hunter_1 was killed! Degrading to level 0"), out);
        assertTrue(out.contains("[drop] 32 x COOKED_BEEF"), out);
        assertTrue(out.contains("[drop] 1 x STONE_SWORD"), out);

        // The hunter is not back after 99 ticks but is back by 109, so the respawn delay lies
        // between the two.
        host.run("tick 99");
        assertFalse(host.newOutput().contains("joined the hunt"));
        host.run("tick 10");
        assertTrue(host.newOutput().contains("Hunter_1 joined the hunt!"));
        Player back = host.player("Hunter_1");
        assertFalse(back.isDead());
        // Back at level 0, the hunter has an empty main hand and beef in its off hand, and it is
        // the only NPC.
        assertEquals(Material.AIR, back.getInventory().getItemInMainHand().getType());
        assertEquals(Material.COOKED_BEEF, back.getInventory().getItemInOffHand().getType());
        assertEquals(1, npcs());
    }

    @Test
    void refusalsChangeNothingAndStopEndsTheEvent() {
        Host host = new Host().run("join Alex", "gamemode Alex spectator", "/pvpbotevent stop");
        assertTrue(host.newOutput().contains("[console] No event is running."));

        // All three are refused: 'extreme' is no difficulty, the start names no player, and 'soon'
        // is no number. The duration stays at 1800.
        host.run("/pvpbotevent start manhunt extreme Alex", "/pvpbotevent start manhunt easy",
                "/pvpboteventtime soon");
        String out = host.newOutput();
        assertTrue(out.contains("[console] Unknown difficulty."), out);
        assertTrue(out.contains("[console] Name the player to hunt"), out);
        assertTrue(out.contains("[console] The duration must be a whole number"), out);
        assertFalse(host.plugin().getEventManager().isRunning());
        assertEquals(1800, host.plugin().getEventManager().getEventDuration());

        // A second start while the easy hunt runs is refused, so no Hunter_2 appears and one NPC
        // remains.
        host.run("/pvpbotevent start manhunt easy Alex", "tick 10", "/pvpbotevent start manhunt hard Alex", "tick 10");
        out = host.newOutput();
        assertTrue(out.contains("[console] An event is already running."), out);
        assertFalse(out.contains("Hunter_2"), out);
        assertEquals(1, npcs());

        // Stopping hides the bar and removes the hunter, as the other endings do.
        host.run("/pvpbotevent stop");
        out = host.newOutput();
        assertTrue(out.contains("[broadcast] === Manhunt event stopped. ==="), out);
        assertTrue(out.contains("[bossbar to Alex] hidden"), out);
        assertTrue(out.contains("Hunter_1 has left the hunt."), out);
        assertFalse(host.plugin().getEventManager().isRunning());
        assertEquals(0, npcs());
    }
}
