/*
 * Tests bot teams. Creation refuses a name that differs from an existing one only in case. Bots on
 * different teams fight, while teammates leave one another alone. A Hits listener registered under
 * the plug-in records every player-on-player hit, so the test can read who struck whom.
 */
package com.talrato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.junit.jupiter.api.Test;

class TeamTest {

    /** Records every hit as "attacker>target". */
    public static class Hits implements Listener {
        final List<String> seen = new ArrayList<>();

        @EventHandler
        public void onHit(EntityDamageByEntityEvent e) {
            // Bots count as players here, so their hits are recorded as name pairs such as R1>B.
            if (e.getDamager() instanceof Player a && e.getEntity() instanceof Player t) seen.add(a.getName() + ">" + t.getName());
        }
    }

    @Test
    void createRefusesANameThatExistsInAnotherCase() {
        Host host = new Host().run("/botteam create red", "/botteam create RED");
        String out = host.newOutput();
        assertTrue(out.contains("[console] Created team 'red'."), out);
        assertTrue(out.contains("[console] Team 'red' already exists."), out);
        // Only 'red' is kept.
        assertEquals(1, host.plugin().getBotTeamRegistry().getTeamNames().size());
    }

    @Test
    void botsOfDifferentTeamsFightWhileTeammatesDoNot() {
        Hits hits = new Hits();
        // No real player is about, so the bots can only target one another. The red bots hit
        // softly (4 a hit), so the blue one lives to strike back.
        Host host = new Host();
        host.server.getServer().getPluginManager().registerEvents(hits, host.plugin());
        host.run("/botteam create red", "/botteam create blue",
                "cmdblock 0 63 0 /botspawn R leather broke noob none sword 2 team:red", "tick 200");
        // Two hundred ticks with only teammates around pass with no hits, and both red bots stay
        // at full health.
        assertTrue(hits.seen.isEmpty(), hits.seen.toString());
        assertEquals(20, host.player("R1").getHealth());
        assertEquals(20, host.player("R2").getHealth());

        // A single blue bot keeps the plain name B.
        host.run("cmdblock 2 63 0 /botspawn B diamond decent noob none sword 1 team:blue", "tick 300");
        assertTrue(hits.seen.stream().anyMatch(h -> h.startsWith("B>R")), hits.seen.toString());
        assertTrue(hits.seen.stream().anyMatch(h -> h.startsWith("R") && h.endsWith(">B")), hits.seen.toString());
        assertTrue(hits.seen.stream().noneMatch(h -> h.startsWith("R") && h.contains(">R")), hits.seen.toString());
    }
}
