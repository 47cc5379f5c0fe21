/*
 * Handles team management: player senders are checked for the talrato.spawn permission, then the
 * first argument chooses create, delete or list. Each of these calls the plugin's BotTeamRegistry
 * and turns its boolean or name list into a reply. A missing name, or any other first argument,
 * prints the two-line usage. Tab completion offers the three subcommands and, after delete, the
 * current team names.
 */
package com.talrato.command;

import com.talrato.TalraToPlugin;
import com.talrato.team.BotTeamRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /botteam create <name> | delete <name> | list
 *
 * Manages the team names that /botspawn accepts as team:<name>. Teams are kept in bot_teams.yml.
 */
public class BotTeamCommand implements CommandExecutor, TabCompleter {

    /**
     * The registry is fetched from the plugin on each call rather than held in a field here.
     */
    private final TalraToPlugin plugin;

    public BotTeamCommand(TalraToPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players are permission-checked. The console and command blocks always pass.
        if (sender instanceof Player p && !p.hasPermission("talrato.spawn")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission.");
            return true;
        }
        // Returning true after sending the usage by hand keeps the server from printing the
        // command's own usage line.
        if (args.length == 0) { sendUsage(sender); return true; }

        BotTeamRegistry registry = plugin.getBotTeamRegistry();
        // The subcommand matches in any case, so CREATE and List work too.
        switch (args[0].toLowerCase()) {
            case "create" -> {
                if (args.length < 2) { sendUsage(sender); return true; }
                // Team names are case-insensitive, so "Red" exists once "red" does.
                if (registry.create(args[1])) {
                    // The reply shows the name lower-cased, while the argument goes to the
                    // registry as typed.
                    sender.sendMessage(ChatColor.GREEN + "Created team '" + args[1].toLowerCase() + "'.");
                } else {
                    sender.sendMessage(ChatColor.RED + "Team '" + args[1].toLowerCase() + "' already exists.");
                }
            }
            case "delete" -> {
                if (args.length < 2) { sendUsage(sender); return true; }
                if (registry.delete(args[1])) {
                    sender.sendMessage(ChatColor.GREEN + "Deleted team '" + args[1].toLowerCase() + "'.");
                } else {
                    // Unlike the success reply, this one echoes the name exactly as typed.
                    sender.sendMessage(ChatColor.RED + "No team named '" + args[1] + "'.");
                }
            }
            case "list" -> {
                if (registry.getTeamNames().isEmpty()) {
                    sender.sendMessage(ChatColor.YELLOW + "No teams created.");
                } else {
                    sender.sendMessage(ChatColor.YELLOW + "Teams: " + ChatColor.WHITE
                            + String.join(", ", registry.getTeamNames()));
                }
            }
            default -> sendUsage(sender);
        }
        // Every path returns true, bad input included, because each one has already sent its own
        // message.
        return true;
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW + "Usage: /botteam <create|delete> <name>  or  /botteam list");
        sender.sendMessage(ChatColor.GRAY + "  Use a team with /botspawn ... team:<name>");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        if (args.length == 1) return Arrays.asList("create", "delete", "list");
        // Only delete gets name suggestions, since create takes a new name.
        if (args.length == 2 && args[0].equalsIgnoreCase("delete"))
            return new ArrayList<>(plugin.getBotTeamRegistry().getTeamNames());
        return List.of();
    }
}
