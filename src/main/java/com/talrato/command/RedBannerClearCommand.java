/*
 * Handles /redbannerclear: it finds the sender's position, reads an optional radius, then turns
 * every red banner within that sphere into air and reports the count. The sender's type decides
 * the permission check and the centre. Players are checked and centred on where they stand.
 * Command blocks are centred on their own block. Any other sender is refused before the radius is
 * read. The default radius is 32.
 */
package com.talrato.command;

import com.talrato.TalraToPlugin;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Executes {@code /redbannerclear [radius]} from players or CommandBlocks: removes the red
 * banners, standing and on walls, within radius blocks (default 32) of the sender.
 */
public class RedBannerClearCommand implements CommandExecutor {

    private final TalraToPlugin plugin;

    /**
     * Used when no argument is given; a 32-block radius means a 65×65×65 cube of 274,625 block
     * lookups per run.
     */
    private static final int DEFAULT_RADIUS = 32;

    public RedBannerClearCommand(TalraToPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // ── Sender position resolution ───────────────────────────────────────
        Location center;

        // Only players are permission-checked. Command blocks clear without a check.
        if (sender instanceof Player player) {
            // A refused player gets the message and true, so Bukkit prints no usage text.
            if (!player.hasPermission("talrato.spawn")) {
                player.sendMessage(ChatColor.RED + "You don't have permission.");
                return true;
            }
            center = player.getLocation();
        } else if (sender instanceof BlockCommandSender block) {
            // The centre is the command block's own block position, not the block above or in
            // front of it.
            center = block.getBlock().getLocation();
        } else {
            // Senders such as the console have no Location, so there is no centre to scan around.
            sender.sendMessage(ChatColor.RED
                    + "Command blocks or players only — console has no world position.");
            return true;
        }

        // ── Parse radius ──────────────────────────────────────────────────────
        int radius = DEFAULT_RADIUS;
        // Only the first argument is read. Any further arguments are ignored.
        if (args.length >= 1) {
            try {
                radius = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                radius = 0; // refused below, as a radius under 1 is
            }
            // This one check refuses zero, negative numbers and unparseable text; for example "-5"
            // and "abc" both end here.
            if (radius < 1) {
                sender.sendMessage(ChatColor.RED + "The radius must be a whole number of at least 1.");
                return true;
            }
        }

        // ── Scan the cube around the sender's block, keeping the blocks within the radius ──
        World world = center.getWorld();
        // getBlockX and the others floor the coordinates, so a player at x = -0.3 is centred on
        // block -1.
        int cx = center.getBlockX(), cy = center.getBlockY(), cz = center.getBlockZ();
        int removed = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Comparing squared distances keeps a sphere without a square root. With
                    // radius 2, offset (1,1,1) gives 3 ≤ 4 and is scanned, while (2,1,0) gives 5 >
                    // 4 and is skipped.
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    Block b = world.getBlockAt(cx + dx, cy + dy, cz + dz);
                    // Only the red standing and red wall banner materials match; banners of other
                    // colours are left in place.
                    if (b.getType() == Material.RED_BANNER || b.getType() == Material.RED_WALL_BANNER) {
                        b.setType(Material.AIR);
                        removed++;
                    }
                }
            }
        }
        // The reply echoes the radius actually used, so a run without arguments reports 32.
        sender.sendMessage(ChatColor.GREEN + "Removed " + removed + " red banner(s) within "
                + radius + " blocks.");
        return true;
    }
}
