/*
 * Tests two things: reviving a bot by placing a player head tagged with its name, and the wither
 * sound played on a player's death. Placing the tagged head puts no block down and uses up one
 * head. Eighty ticks later the bot exists and its revival is broadcast. A head for a bot that is
 * already alive is refused without being used up.
 */
package com.talrato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** BotRevivalListener (tagged player heads) and PlayerDeathListener. */
class RevivalTest {

    @Test
    void taggedHeadRevivesBotAndIsRefusedForALivingOne() {
        // No bot named Steve was ever spawned; the tag on the head is enough to bring one in.
        Host host = new Host().run("join Alex", "gamemode Alex creative",
                "give Alex hand PLAYER_HEAD 2 [talrato:revival:Steve]", "place Alex 3 64 0");
        World world = host.server.getServer().getWorlds().get(0);
        assertEquals(Material.AIR, world.getBlockAt(3, 64, 0).getType());
        assertEquals(1, host.player("Alex").getInventory().getItemInMainHand().getAmount());
        String out = host.newOutput();
        assertTrue(out.contains("[to Alex] ☠ Reviving Steve..."), out);

        host.run("tick 80");
        assertTrue(host.plugin().getBotManager().botExists("Steve"));
        out = host.newOutput();
        assertTrue(out.contains("[broadcast] ☠ Steve has been revived by Alex!"), out);
        // With no stored config the bot comes back with the default diamond loadout.
        assertEquals(Material.DIAMOND_CHESTPLATE, host.player("Steve").getInventory().getChestplate().getType());

        host.run("place Alex 4 64 0", "tick 80");
        out = host.newOutput();
        assertTrue(out.contains("[to Alex] Steve is already alive!"), out);
        assertFalse(out.contains("revived"), out);
        assertEquals(Material.AIR, world.getBlockAt(4, 64, 0).getType());
        assertEquals(1, host.player("Alex").getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void anyPlayersDeathPlaysTheWitherSound() {
        Host host = new Host().run("join Alex", "join Bob 5 64 0");
        host.newOutput();
        // Twenty damage kills Bob, a real player, and the sound plays where he stood, at 5 64 0.
        host.run("hit Alex Bob 20");
        String out = host.newOutput();
        assertTrue(out.contains("[broadcast] Bob was slain by Alex"), out);
        assertTrue(out.contains("[sound] ENTITY_WITHER_DEATH at 5.0 64.0 0.0"), out);
    }
}
