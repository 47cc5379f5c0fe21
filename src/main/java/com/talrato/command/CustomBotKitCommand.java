/*
 * Handles kit management: player senders are checked for the talrato.spawn permission, then the
 * first argument, in any case, chooses save, delete or list against the plugin's
 * CustomKitRegistry. Save builds a CustomKit from a name and the sending player, stores it, and
 * replies with the kit's weapon, food and off-hand item types through itemName. Delete and list
 * report what the registry returns. Any other input, or a missing name, prints the usage. Tab
 * completion offers the subcommands and, after delete, the saved kit names.
 */
package com.talrato.command;

import com.talrato.TalraToPlugin;
import com.talrato.kit.CustomKit;
import com.talrato.kit.CustomKitRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /custombotkit save <name> | delete <name> | list
 *
 * Saves the sending player's inventory as a named kit (weapon, food, off hand and armour), which
 * /botspawn can then give to bots as gear. Kits are kept in custom_kits.yml.
 */
public class CustomBotKitCommand implements CommandExecutor, TabCompleter {

    private final TalraToPlugin plugin;

    public CustomBotKitCommand(TalraToPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players are permission-checked. The console and command blocks always pass.
        if (sender instanceof Player p && !p.hasPermission("talrato.spawn")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission.");
            return true;
        }
        // With no arguments, the usage is sent and true is returned, so the server adds no usage
        // line of its own.
        if (args.length == 0) { sendUsage(sender); return true; }

        CustomKitRegistry registry = plugin.getCustomKitRegistry();
        switch (args[0].toLowerCase()) {
            case "save" -> {
                // The kit is read from an inventory, so only a player can save one.
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(ChatColor.RED + "Only players can save a kit — it is taken from your inventory.");
                    return true;
                }
                // The player check runs before the name check, so the console is told only players
                // can save even when it gives no name.
                if (args.length < 2) { sendUsage(sender); return true; }
                // A kit of the same name, in any case, is replaced.
                CustomKit kit = CustomKit.fromPlayerInventory(args[1], player);
                // The reply reads the name back from the kit, so it shows the name as the kit
                // holds it rather than args[1].
                registry.save(kit);
                sender.sendMessage(ChatColor.GREEN + "Saved kit '" + kit.getName() + "': weapon "
                        + itemName(kit.getWeapon()) + ", food " + itemName(kit.getFood())
                        + ", off hand " + itemName(kit.getOffhand()) + ".");
            }
            case "delete" -> {
                if (args.length < 2) { sendUsage(sender); return true; }
                if (registry.delete(args[1])) {
                    // Both delete replies echo the argument as typed.
                    sender.sendMessage(ChatColor.GREEN + "Deleted kit '" + args[1] + "'.");
                } else {
                    sender.sendMessage(ChatColor.RED + "No kit named '" + args[1] + "'.");
                }
            }
            case "list" -> {
                if (registry.getKitNames().isEmpty()) {
                    sender.sendMessage(ChatColor.YELLOW + "No kits saved.");
                } else {
                    sender.sendMessage(ChatColor.YELLOW + "Kits: " + ChatColor.WHITE
                            + String.join(", ", registry.getKitNames()));
                }
            }
            // An unknown subcommand, such as edit, gets the usage rather than an error.
            default -> sendUsage(sender);
        }
        return true;
    }

    /**
     * Shows an item as its material's enum name in lower case, so DIAMOND_SWORD becomes
     * diamond_sword; an empty slot given as null shows as none.
     */
    private String itemName(ItemStack item) {
        return item == null ? "none" : item.getType().name().toLowerCase();
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW + "Usage: /custombotkit <save|delete> <name>  or  /custombotkit list");
        sender.sendMessage(ChatColor.GRAY + "  save: stores your inventory's weapon, food, off hand and armour");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        if (args.length == 1) return Arrays.asList("save", "delete", "list");
        if (args.length == 2 && args[0].equalsIgnoreCase("delete"))
            return new ArrayList<>(plugin.getCustomKitRegistry().getKitNames());
        return List.of();
    }
}
