package com.talrato.command;

import com.talrato.ServerSettings;

import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Executes {@code /botconfigure [setting] [value]} on {@link ServerSettings}.
 *
 * <ul>
 *   <li>no argument – lists the settings</li>
 *   <li>botlimit &lt;n&gt; – the most live PvP bots, clamped to 1..500</li>
 *   <li>deathsounds &lt;on|off&gt; – the wither sound on a death</li>
 *   <li>deathmessages &lt;on|off&gt; – a PvP bot's death message</li>
 * </ul>
 * true and false are accepted for on and off.
 */
public class BotConfigureCommand implements CommandExecutor, TabCompleter {

    private static final List<String> SETTING_OPTIONS = Arrays.asList("botlimit", "deathsounds", "deathmessages");
    private static final List<String> SWITCH_OPTIONS  = Arrays.asList("on", "off");
    private static final List<String> LIMIT_OPTIONS   = Arrays.asList("50", "150", "500");

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players are permission-checked. The console and command blocks always pass.
        if (sender instanceof Player player && !player.hasPermission("talrato.spawn")) {
            player.sendMessage(ChatColor.RED + "You don't have permission.");
            return true;
        }
        ServerSettings settings = ServerSettings.get();

        if (args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "Server settings:");
            sender.sendMessage(ChatColor.GRAY + "  botlimit: " + settings.getBotLimit());
            sender.sendMessage(ChatColor.GRAY + "  deathsounds: " + (settings.isDeathSounds() ? "on" : "off"));
            sender.sendMessage(ChatColor.GRAY + "  deathmessages: " + (settings.isDeathMessages() ? "on" : "off"));
            return true;
        }

        if (args.length == 2) {
            String setting = args[0].toLowerCase();
            String value   = args[1].toLowerCase();
            if (setting.equals("botlimit")) {
                try {
                    settings.setBotLimit(Integer.parseInt(value));
                    // The stored value is clamped, so it is read back for the reply.
                    sender.sendMessage(ChatColor.GREEN + "Bot limit set to " + settings.getBotLimit() + ".");
                    return true;
                } catch (NumberFormatException ignored) {
                    // A bad number falls through to the usage.
                }
            }
            boolean on  = value.equals("on")  || value.equals("true");
            boolean off = value.equals("off") || value.equals("false");
            if ((on || off) && setting.equals("deathsounds")) {
                settings.setDeathSounds(on);
                sender.sendMessage(ChatColor.GREEN + "Death sounds " + (on ? "on" : "off") + ".");
                return true;
            }
            if ((on || off) && setting.equals("deathmessages")) {
                settings.setDeathMessages(on);
                sender.sendMessage(ChatColor.GREEN + "Death messages " + (on ? "on" : "off") + ".");
                return true;
            }
        }

        sender.sendMessage(ChatColor.YELLOW + "Usage: /botconfigure [botlimit <n> | deathsounds <on|off> | deathmessages <on|off>]");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        if (args.length == 1) return SETTING_OPTIONS;
        if (args.length == 2) return args[0].equalsIgnoreCase("botlimit") ? LIMIT_OPTIONS : SWITCH_OPTIONS;
        return List.of();
    }
}
