package com.talrato.command;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;

/**
 * Executes {@code /itemdropclear}: removes every dropped item entity in every loaded world and
 * reports how many were removed.
 */
public class ItemDropClearCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players are permission-checked. The console and command blocks always pass.
        if (sender instanceof Player p && !p.hasPermission("talrato.spawn")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission.");
            return true;
        }

        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Item item : world.getEntitiesByClass(Item.class)) {
                item.remove();
                removed++;
            }
        }
        sender.sendMessage(ChatColor.GREEN + "Removed " + removed + " dropped item(s).");
        return true;
    }
}
