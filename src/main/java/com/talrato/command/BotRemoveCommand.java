package com.talrato.command;

import com.talrato.TalraToPlugin;
import com.talrato.manager.BotManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Executes {@code /botremove <name> [count]} and {@code /botremove all}.
 *
 * <ul>
 *   <li>{@code <name>} – removes that PvP bot, which leaves the game</li>
 *   <li>{@code <name> <count>} – quietly removes name1..nameN (just name when count is 1)</li>
 *   <li>{@code all} – quietly removes every PvP bot</li>
 * </ul>
 */
public class BotRemoveCommand implements CommandExecutor {

    private final TalraToPlugin plugin;

    public BotRemoveCommand(TalraToPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players are permission-checked. The console and command blocks always pass.
        if (sender instanceof Player player && !player.hasPermission("talrato.spawn")) {
            player.sendMessage(ChatColor.RED + "You don't have permission.");
            return true;
        }
        BotManager botManager = plugin.getBotManager();

        if (args.length == 1 && args[0].equalsIgnoreCase("all")) {
            // removeAllBots reports nothing, so the count is taken before.
            int count = botManager.getBotCount();
            botManager.removeAllBots();
            sender.sendMessage(ChatColor.GREEN + "Removed " + count + " PvP bot(s).");
            return true;
        }
        if (args.length == 1) {
            if (botManager.removeBot(args[0])) {
                sender.sendMessage(ChatColor.GREEN + "Removed PvP bot '" + args[0] + "'.");
            } else {
                sender.sendMessage(ChatColor.RED + "No PvP bot named '" + args[0] + "'.");
            }
            return true;
        }
        if (args.length == 2) {
            try {
                int count = Integer.parseInt(args[1]);
                if (count >= 1) {
                    int removed = botManager.removeBots(args[0], count);
                    sender.sendMessage(ChatColor.GREEN + "Removed " + removed + " PvP bot(s).");
                    return true;
                }
            } catch (NumberFormatException ignored) {
                // A bad count falls through to the usage.
            }
        }

        sender.sendMessage(ChatColor.YELLOW + "Usage: /botremove <name> [count] | /botremove all");
        return true;
    }
}
