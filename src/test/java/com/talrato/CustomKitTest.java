/*
 * Checks that /custombotkit save builds a kit from the caller's inventory and armour. It also
 * checks that a bot spawned with that kit wears it and drops it on death, and that saved kits and
 * teams survive a restart in yml files under plugins/TalraTo. The restart is a second Host on the
 * first one's root folder, so the new server reads what the old one wrote. Replies are read from
 * the output printed since the last newOutput call.
 */
package com.talrato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

import com.talrato.kit.CustomKit;

class CustomKitTest {

    /**
     * The choice does not follow slot order. For Alex, the diamond sword wins over the earlier axe
     * and mace, and the golden apple wins over bread and beef. Bob holds only an axe and a mace,
     * so he gets the mace with no food and no off hand.
     */
    @Test
    void savePicksWeaponFoodOffhandAndArmourAndABotWearsAndDropsIt() {
        // The axe and mace lie before the sword, the bread before the golden apple.
        Host host = new Host().run("join Alex", "op Alex", "gamemode Alex creative",
                "give Alex inv IRON_AXE", "give Alex inv MACE", "give Alex inv BREAD 5",
                "give Alex inv DIAMOND_SWORD", "give Alex inv COOKED_BEEF 3", "give Alex inv GOLDEN_APPLE 4",
                "give Alex offhand TOTEM_OF_UNDYING", "give Alex head IRON_HELMET", "give Alex chest DIAMOND_CHESTPLATE",
                "join Bob", "op Bob", "give Bob inv IRON_AXE", "give Bob inv MACE");
        host.newOutput();
        host.run("as Alex /custombotkit save tank", "as Bob /custombotkit save smash");
        String out = host.newOutput();
        assertTrue(out.contains("[to Alex] Saved kit 'tank': weapon diamond_sword, food golden_apple, off hand totem_of_undying."), out);
        assertTrue(out.contains("[to Bob] Saved kit 'smash': weapon mace, food none, off hand none."), out);
        // The registry also keeps the armour slots; Alex wore no leggings, so that slot stays
        // null.
        CustomKit kit = host.plugin().getCustomKitRegistry().get("tank");
        assertEquals(Material.IRON_HELMET, kit.getHelmet().getType());
        assertEquals(Material.DIAMOND_CHESTPLATE, kit.getChestplate().getType());
        assertNull(kit.getLeggings());

        host.run("as Alex /botspawn Tanky tank", "tick 20");
        PlayerInventory bot = host.player("Tanky").getInventory();
        assertEquals(Material.DIAMOND_SWORD, bot.getItemInMainHand().getType());
        assertEquals(Material.TOTEM_OF_UNDYING, bot.getItemInOffHand().getType());
        assertEquals(Material.IRON_HELMET, bot.getHelmet().getType());
        assertEquals(Material.DIAMOND_CHESTPLATE, bot.getChestplate().getType());

        // The first lethal hit pops the totem, the second kills.
        host.newOutput();
        host.run("hit Alex Tanky 100", "hit Alex Tanky 100");
        out = host.newOutput();
        assertTrue(host.player("Tanky").isDead(), out);
        assertTrue(out.contains("[drop] 1 x DIAMOND_SWORD"), out);
        assertTrue(out.contains("[drop] 1 x IRON_HELMET"), out);
        assertTrue(out.contains("[drop] 1 x DIAMOND_CHESTPLATE"), out);
        // Neither the spent totem nor the kit's golden apples appear among the bot's drops.
        assertFalse(out.contains("TOTEM_OF_UNDYING at"), out);
        assertFalse(out.contains("GOLDEN_APPLE"), out);
    }

    @Test
    void kitsAndTeamsSavedBeforeARestartAreThereAfterItAndDeletedOnesAreGone() throws IOException {
        // The first server saves three kits, one with a dot in its name, and two teams. It then
        // deletes one kit and one team before 'stop'.
        Host host = new Host().run("join Alex", "op Alex",
                "give Alex hand DIAMOND_SWORD", "give Alex head IRON_HELMET",
                "give Alex offhand TOTEM_OF_UNDYING", "give Alex inv GOLDEN_APPLE 8",
                "as Alex /custombotkit save tank", "as Alex /custombotkit save temp", "as Alex /custombotkit save tank.v2",
                "as Alex /botteam create red", "as Alex /botteam create blue");
        host.newOutput();
        // 'stop' shuts the first server down, and only after that are the yml files read straight
        // from disk.
        host.run("as Alex /custombotkit delete temp", "as Alex /botteam delete blue", "stop");
        String out = host.newOutput();
        assertTrue(out.contains("[to Alex] Deleted kit 'temp'."), out);
        assertTrue(out.contains("[to Alex] Deleted team 'blue'."), out);
        File folder = new File(host.root, "plugins/TalraTo");
        String kits = Files.readString(new File(folder, "custom_kits.yml").toPath());
        String teams = Files.readString(new File(folder, "bot_teams.yml").toPath());
        // Each file must hold the kept name and lack the deleted one; the file text serves as the
        // failure message.
        assertTrue(kits.contains("tank") && !kits.contains("temp"), kits);
        assertTrue(teams.contains("red") && !teams.contains("blue"), teams);

        // The new host, with Citizens present, loads both files on start. The bare commands are
        // run from the console.
        Host again = new Host(host.root, true).run("/custombotkit list", "/botteam list");
        out = again.newOutput();
        assertTrue(out.contains("[console] Kits: tank, tank.v2"), out);
        assertTrue(out.contains("[console] Teams: red"), out);
        CustomKit kit = again.plugin().getCustomKitRegistry().get("tank");
        assertEquals(Material.DIAMOND_SWORD, kit.getWeapon().getType());
        assertEquals(Material.IRON_HELMET, kit.getHelmet().getType());
        assertEquals(Material.TOTEM_OF_UNDYING, kit.getOffhand().getType());
        // Alex held eight golden apples, so the stored food keeps the amount 8.
        assertEquals(8, kit.getFood().getAmount());
        // A dot in a kit's name does not split it into nested sections.
        assertEquals(Material.DIAMOND_SWORD, again.plugin().getCustomKitRegistry().get("tank.v2").getWeapon().getType());
        assertFalse(again.plugin().getCustomKitRegistry().exists("temp"));
        assertFalse(again.plugin().getBotTeamRegistry().exists("blue"));

        // The restored kit still dresses a bot.
        again.run("join Alex", "op Alex", "gamemode Alex creative", "as Alex /botspawn Tanky tank", "tick 20");
        assertEquals(Material.IRON_HELMET, again.player("Tanky").getInventory().getHelmet().getType());
    }
}
