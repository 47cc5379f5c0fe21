/*
 * Spawns a single friendly bot through the plugin's bot manager, at a player's position or 3
 * blocks above a command block. The sender is resolved first, then the name is read, including the
 * optional <cof> and <invis> tags and a random-name keyword. Next come a duplicate check, an
 * optional gear tier and a following flag. The <cof> tag sends the spawn to a separate manager
 * call that is given a yaw, an angle and a distance.
 */
package com.talrato.command;

import com.talrato.TalraToPlugin;
import com.talrato.bot.BotConfig;

import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Executes {@code /spawnfriendlybot <name> [gear] [playerFollowing]} from players or
 * CommandBlocks.
 *
 * <ul>
 *   <li>gear – none | naked | leather | gold | iron | diamond | netherite | stacked
 *       (default = no gear)</li>
 *   <li>playerFollowing – true | false (default false).
 *       The bot looks at nearby players.</li>
 * </ul>
 *
 * A bare {@code /spawnfriendlybot <name>} always spawns with no armour.
 */
public class SpawnFriendlyBotCommand implements CommandExecutor, TabCompleter {

    private final TalraToPlugin plugin;

    /**
     * Used only for tab completion; the gear argument is parsed separately through the GearTier
     * enum.
     */
    private static final List<String> GEAR_OPTIONS   =
            Arrays.asList("none", "naked", "leather", "gold", "iron", "diamond", "netherite", "stacked");
    private static final List<String> FOLLOW_OPTIONS = Arrays.asList("true", "false");

    public SpawnFriendlyBotCommand(TalraToPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // ── Sender position resolution ───────────────────────────────────────
        Location spawnLocation;

        // Only players are permission-checked; command blocks get through without one.
        if (sender instanceof Player player) {
            if (!player.hasPermission("talrato.spawn")) {
                player.sendMessage(ChatColor.RED + "You don't have permission.");
                return true;
            }
            spawnLocation = player.getLocation();
        } else if (sender instanceof BlockCommandSender block) {
            // Centres on the command block and lifts the spawn 3 blocks above it.
            spawnLocation = block.getBlock().getLocation().add(0.5, 3.0, 0.5);
        } else {
            sender.sendMessage(ChatColor.RED
                    + "Command blocks or players only — console has no world position.");
            return true;
        }

        // ── Argument validation ───────────────────────────────────────────────
        if (args.length < 1) {
            sender.sendMessage(ChatColor.YELLOW
                    + "Usage: /spawnfriendlybot <name> [gear] [playerFollowing]");
            sender.sendMessage(ChatColor.GRAY + "  gear: none (default), leather, gold, iron, diamond, netherite, stacked");
            sender.sendMessage(ChatColor.GRAY + "  playerFollowing: true/false (default false) — looks at nearby players");
            return true;
        }

        String rawName = args[0];

        // Strip tags from the name
        boolean tagCof    = rawName.toLowerCase().contains("<cof>");
        // Tags are detected case-insensitively, and the strip below removes the all-lowercase and
        // all-uppercase spellings before trimming.
        boolean tagInvis  = rawName.toLowerCase().contains("<invis>");
        String name = rawName
                .replace("<cof>",   "").replace("<COF>",   "")
                .replace("<invis>", "").replace("<INVIS>", "")
                .trim();

        // Tested after stripping, so "<cof><r4nd0m>" gives both a random name and the <cof>
        // placement.
        boolean randomName = name.equalsIgnoreCase("<r4nd0m>");

        // ── Duplicate name check ──────────────────────────────────────────────
        if (!randomName && plugin.getBotManager().friendlyBotExists(name)) {
            sender.sendMessage(ChatColor.RED + "A friendly bot named '" + name + "' already exists.");
            return true;
        }

        // ── Resolve name ──────────────────────────────────────────────────────
        if (randomName) {
            // The generated name is not checked against existing bots here; only user-given names
            // go through the duplicate check above.
            name = plugin.getBotManager().generateRandomFriendlyName();
        }

        // ── Parse gear ────────────────────────────────────────────────────────
        BotConfig.GearTier gear = null;
        if (args.length >= 2) {
            String gearArg = args[1];
            // "none" leaves gear null, which the confirmation message reports as naked.
            if (!gearArg.equalsIgnoreCase("none")) {
                try {
                    // The argument is upper-cased to match enum constant names, so "Iron" resolves
                    // to IRON; an unknown word throws and is reported.
                    gear = BotConfig.GearTier.valueOf(gearArg.toUpperCase());
                } catch (IllegalArgumentException e) {
                    sender.sendMessage(ChatColor.RED
                            + "Invalid gear. Choose: none, naked, leather, gold, iron, diamond, netherite, stacked");
                    return true;
                }
            }
        }

        // ── Parse playerFollowing ─────────────────────────────────────────────
        boolean playerFollowing = false;
        if (args.length >= 3) {
            // Any value other than "true", in any case, leaves following off.
            playerFollowing = args[2].equalsIgnoreCase("true");
        }

        // ── Spawn the bot ─────────────────────────────────────────────────────
        if (tagCof) {
            // 3 blocks out along where the player looks. A command block has no facing and uses
            // angle 0 (NaN yaw).
            float yaw = sender instanceof Player p ? p.getLocation().getYaw() : Float.NaN;
            plugin.getBotManager().spawnFriendlyBotCof(name, gear, playerFollowing, spawnLocation, yaw, 90f, 3.0);
        } else {
            plugin.getBotManager().spawnFriendlyBot(name, gear, playerFollowing, spawnLocation);
        }
        // Shows the resolved name, so a random name is reported as generated.
        sender.sendMessage(ChatColor.GREEN + "Spawned friendly bot '" + name + "'"
                + (gear != null ? " with " + gear.name().toLowerCase() + " gear" : " (naked)")
                + (playerFollowing ? ", player following enabled." : "."));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        // Nothing is suggested for the name argument.
        if (args.length == 2) return GEAR_OPTIONS;
        if (args.length == 3) return FOLLOW_OPTIONS;
        return List.of();
    }
}
