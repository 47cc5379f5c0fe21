/*
 * Drives the server through console lines to check two cleanup commands. One removes dropped item
 * entities and reports how many it removed. The other removes red banner blocks within a radius of
 * the calling player, and it refuses a radius that is below 1 or is not a whole number.
 */
package com.talrato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;

/** /itemdropclear and /redbannerclear. */
class CleanupTest {

    @Test
    void itemDropClearRemovesAndCountsTheItemsAKilledBotDropped() {
        // Twenty damage kills Fred, so his iron gear falls as item entities.
        Host host = new Host().run("join Alex", "op Alex", "as Alex /spawnfriendlybot Fred iron", "tick 10",
                "hit Alex Fred 20");
        World world = host.server.getServer().getWorlds().get(0);
        // The four iron armour pieces fall.
        assertEquals(4, world.getEntitiesByClass(Item.class).size(), host.output());
        // Discards the earlier output so that the next read sees only the command's reply.
        host.newOutput();
        host.run("as Alex /itemdropclear");
        assertTrue(host.newOutput().contains("[to Alex] Removed 4 dropped item(s)."));
        assertTrue(world.getEntitiesByClass(Item.class).isEmpty());
    }

    @Test
    void redBannerClearRemovesRedBannersInsideTheRadiusOnly() {
        Host host = new Host().run("join Alex", "op Alex",
                "block 3 64 0 RED_BANNER", "block 0 66 -4 RED_WALL_BANNER",
                "block 2 64 2 BLUE_BANNER", "block 11 64 0 RED_BANNER",
                "as Alex /redbannerclear 0", "as Alex /redbannerclear ten");
        World world = host.server.getServer().getWorlds().get(0);
        String out = host.newOutput();
        // Splitting with limit -1 keeps trailing empty parts, so the piece count minus one is the
        // number of refusals; both 0 and 'ten' must be refused.
        assertEquals(2, out.split("radius must be a whole number of at least 1", -1).length - 1, out);
        assertEquals(Material.RED_BANNER, world.getBlockAt(3, 64, 0).getType());

        host.run("as Alex /redbannerclear 10");
        // The two red banners within 10 blocks go. The red one at x 11 is outside the radius, and
        // the blue one is the wrong colour.
        assertTrue(host.newOutput().contains("[to Alex] Removed 2 red banner(s) within 10 blocks."));
        assertEquals(Material.AIR, world.getBlockAt(3, 64, 0).getType());
        assertEquals(Material.AIR, world.getBlockAt(0, 66, -4).getType());
        assertEquals(Material.BLUE_BANNER, world.getBlockAt(2, 64, 2).getType());
        assertEquals(Material.RED_BANNER, world.getBlockAt(11, 64, 0).getType());
    }
}
