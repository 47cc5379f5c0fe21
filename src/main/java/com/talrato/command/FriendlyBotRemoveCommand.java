/*
 * Removes friendly bots through the plugin's BotManager. The word all sizes the list from
 * getAllFriendlyBots and then calls removeAllFriendlyBots. Any other argument goes to
 * removeFriendlyBot, whose boolean picks the reply. Tab completion offers all plus the names of
 * the friendly bots that currently exist.
 */
package com.talrato.command;

import com.talrato.TalraToPlugin;
import com.talrato.bot.FriendlyBot;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Executes {@code /friendlybotremove <name|all>}: removes one friendly bot by name (any case), or
 * every friendly bot with {@code all}.
 */
public class FriendlyBotRemoveCommand implements CommandExecutor, TabCompleter {

    private final TalraToPlugin plugin;

    public FriendlyBotRemoveCommand(TalraToPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players are permission-checked. The console and command blocks always pass.
        if (sender instanceof Player p && !p.hasPermission("talrato.spawn")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission.");
            return true;
        }
        // Only the first argument is read; any further ones are ignored.
        if (args.length < 1) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /friendlybotremove <name|all>");
            return true;
        }

        // all is matched, in any case, before the argument is tried as a bot name.
        if (args[0].equalsIgnoreCase("all")) {
            // The size is read before removeAllFriendlyBots runs, so the reply gives how many bots
            // there were before the removal.
            int count = plugin.getBotManager().getAllFriendlyBots().size();
            plugin.getBotManager().removeAllFriendlyBots();
            sender.sendMessage(ChatColor.GREEN + "Removed " + count + " friendly bot(s).");
        } else if (plugin.getBotManager().removeFriendlyBot(args[0])) {
            sender.sendMessage(ChatColor.GREEN + "Removed friendly bot '" + args[0] + "'.");
        } else {
            sender.sendMessage(ChatColor.RED + "No friendly bot named '" + args[0] + "'.");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        // Suggestions are given only for the first argument.
        if (args.length != 1) return List.of();
        List<String> options = new ArrayList<>();
        options.add("all");
        // Each bot's name is listed as the bot reports it, after the all option.
        for (FriendlyBot bot : plugin.getBotManager().getAllFriendlyBots()) options.add(bot.getName());
        return options;
    }
}
