/*
 * Turns a player head carrying a revival tag in its lore into a revival of the named bot instead
 * of a placed block. onBlockPlace reads the tag, cancels the placement, checks with BotManager
 * that the bot is not already alive, takes one head from the player, then starts a repeating beam
 * animation. When the animation ends, reviveBot spawns the bot at the block from its saved config,
 * or a default one, and announces it to the server.
 */
package com.talrato;

import com.talrato.bot.BotConfig;
import com.talrato.manager.BotManager;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

public class BotRevivalListener implements Listener {

    private static final String REVIVAL_TAG_PREFIX = "[talrato:revival:";
    private final TalraToPlugin plugin;

    public BotRevivalListener(TalraToPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        if (item.getType() != Material.PLAYER_HEAD && item.getType() != Material.PLAYER_WALL_HEAD) return;

        ItemMeta meta = item.getItemMeta();
        // Heads without lore are ordinary heads, so returning here leaves their placement
        // untouched.
        if (meta == null || !meta.hasLore()) return;

        List<String> lore = meta.getLore();
        if (lore == null) return;
        String botName = null;
        for (String line : lore) {
            String stripped = ChatColor.stripColor(line);
            // The tag must fill the whole colour-stripped lore line. For example,
            // "[talrato:revival:Steve]" yields "Steve". The first matching line wins.
            if (stripped.startsWith(REVIVAL_TAG_PREFIX) && stripped.endsWith("]")) {
                botName = stripped.substring(REVIVAL_TAG_PREFIX.length(), stripped.length() - 1);
                break;
            }
        }
        if (botName == null) return;

        // Cancelling happens before the alive check, so a head naming a living bot is neither
        // placed nor consumed.
        event.setCancelled(true);

        // botName is reassigned in the loop, so this final copy is what the anonymous task below
        // can capture.
        String finalBotName = botName;
        Location placeLoc = event.getBlock().getLocation().clone();
        Player placer = event.getPlayer();
        BotManager botManager = plugin.getBotManager();

        if (botManager.botExists(finalBotName)) {
            placer.sendMessage(ChatColor.RED + finalBotName + " is already alive!");
            return;
        }

        // The cancelled placement does not use up the item, so one head is removed here from the
        // hand that placed it.
        if (item.getAmount() > 1) {
            item.setAmount(item.getAmount() - 1);
        } else {
            placer.getInventory().setItem(event.getHand(), new ItemStack(Material.AIR));
        }

        placer.sendMessage(ChatColor.GOLD + "☠ " + ChatColor.YELLOW + "Reviving " + finalBotName + "...");

        new BukkitRunnable() {
            int ticks = 0;
            final Location beamBase = placeLoc.clone();

            @Override
            public void run() {
                // The timer fires every 2 game ticks, so ticks counts game ticks. Runs with ticks
                // 2 to 60 draw effects, and the 31st run, at 62, revives the bot, about 3 seconds
                // after placement.
                ticks += 2;
                if (ticks <= 60) {
                    // Draws 40 beam points from y 0 to 19.5 at the block centre. Only the lowest
                    // six, below y 3, also get totem particles.
                    for (double y = 0; y < 20; y += 0.5) {
                        Location particleLoc = beamBase.clone().add(0.5, y, 0.5);
                        beamBase.getWorld().spawnParticle(Particle.END_ROD, particleLoc, 1, 0, 0, 0, 0);
                        if (y < 3) {
                            beamBase.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, particleLoc, 1, 0.2, 0.2, 0.2, 0.05);
                        }
                    }
                    // Pitch climbs from 0.55 on the first run (ticks 2) to 2.0 at ticks 60.
                    float pitch = 0.5f + (ticks / 60f) * 1.5f;
                    beamBase.getWorld().playSound(beamBase, Sound.BLOCK_BEACON_AMBIENT, 0.5f, pitch);
                } else {
                    // Cancelling before reviving ensures the bot is spawned only once.
                    cancel();
                    // The 0.5 offsets centre the bot on the block and raise it half a block.
                    Location spawnLoc = placeLoc.clone().add(0.5, 0.5, 0.5);
                    reviveBot(finalBotName, spawnLoc, placer, botManager);
                }
            }
        }.runTaskTimer(plugin, 0, 2L);
    }

    private void reviveBot(String botName, Location spawnLoc, Player placer, BotManager botManager) {
        BotConfig config = botManager.getDeadBotConfig(botName);
        // With no saved config for this name, the bot comes back with fixed default gear and
        // skill.
        if (config == null) {
            config = new BotConfig(botName, BotConfig.GearTier.DIAMOND, BotConfig.EnchantTier.DECENT,
                    BotConfig.SkillLevel.AVERAGE, BotConfig.OffhandItem.NONE, BotConfig.PvpType.SWORD, null);
        }

        botManager.spawnBots(config, spawnLoc, 1, false);

        spawnLoc.getWorld().playSound(spawnLoc, Sound.ITEM_TOTEM_USE, 1.0f, 1.0f);
        spawnLoc.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, spawnLoc.clone().add(0, 1, 0), 50, 0.5, 0.5, 0.5, 0.3);
        Bukkit.broadcastMessage(ChatColor.GOLD + "☠ " + botName + ChatColor.YELLOW + " has been revived by " + ChatColor.WHITE + placer.getName() + ChatColor.YELLOW + "!");
    }
}
