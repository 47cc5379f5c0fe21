/*
 * Drives the event through the EventManager passed in. The start/stop command parses an event type
 * and difficulty from enum names, picks the hunted player, and calls startEvent, whose return
 * value reports a clash with a running event. Stop calls stopEvent only after isRunning confirms
 * an event is on. The time command either shows the duration or sets it and reports the value read
 * back. Tab completion splits on the alias the same way.
 */
package com.talrato.command;

import com.talrato.TalraToPlugin;
import com.talrato.event.EventManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /pvpbotevent start <type> <difficulty> [player]
 * /pvpbotevent stop
 * /pvpboteventtime [seconds]
 *
 * Starts and stops the Manhunt event and shows or sets how long the hunted player must survive.
 * One instance serves both commands and dispatches on the label.
 */
public class EventCommand implements CommandExecutor, TabCompleter {

    private final TalraToPlugin plugin;
    /**
     * Every subcommand reads or changes event state through this manager, given at construction.
     */
    private final EventManager  eventManager;

    public EventCommand(TalraToPlugin plugin, EventManager eventManager) {
        this.plugin       = plugin;
        this.eventManager = eventManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players are permission-checked. The console and command blocks always pass.
        if (sender instanceof Player p && !p.hasPermission("talrato.spawn")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission.");
            return true;
        }
        // The label is checked before the arguments, so /pvpboteventtime with no arguments shows
        // the duration instead of the start/stop usage.
        if (label.equalsIgnoreCase("pvpboteventtime")) return onEventTime(sender, args);

        if (args.length == 0) { sendUsage(sender); return true; }
        switch (args[0].toLowerCase()) {
            // onStart sends all of its own replies, so the switch returns true afterwards in every
            // case.
            case "start" -> onStart(sender, args);
            case "stop"  -> {
                // Checking first lets the sender be told when there is nothing to stop, instead of
                // stopEvent being called anyway.
                if (!eventManager.isRunning()) {
                    sender.sendMessage(ChatColor.RED + "No event is running.");
                } else {
                    eventManager.stopEvent(true);
                    sender.sendMessage(ChatColor.GREEN + "Event stopped.");
                }
            }
            default -> sendUsage(sender);
        }
        return true;
    }

    // ── /pvpbotevent start ────────────────────────────────────────────────────

    private void onStart(CommandSender sender, String[] args) {
        // Type and difficulty are both required; the player argument is optional.
        if (args.length < 3) { sendUsage(sender); return; }

        EventManager.EventType type;
        EventManager.EventDifficulty difficulty;
        try {
            // Upper-casing lets any case match, so manhunt becomes MANHUNT; an unknown name makes
            // valueOf throw IllegalArgumentException, caught below.
            type = EventManager.EventType.valueOf(args[1].toUpperCase());
        } catch (IllegalArgumentException e) {
            sender.sendMessage(ChatColor.RED + "Unknown event type. Choose: manhunt");
            return;
        }
        try {
            // Parsed the same way, so easy becomes EASY; type is checked first, so a bad type is
            // reported even when the difficulty is also bad.
            difficulty = EventManager.EventDifficulty.valueOf(args[2].toUpperCase());
        } catch (IllegalArgumentException e) {
            sender.sendMessage(ChatColor.RED + "Unknown difficulty. Choose: easy, normal, hard");
            return;
        }

        // The named online player is hunted, or the sending player when none is named.
        Player target;
        if (args.length >= 4) {
            // getPlayerExact needs the full name, matched in any case, and gives null when no such
            // player is online.
            target = Bukkit.getPlayerExact(args[3]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Player '" + args[3] + "' is not online.");
                return;
            }
        } else if (sender instanceof Player p) {
            target = p;
        } else {
            sender.sendMessage(ChatColor.RED + "Name the player to hunt: /pvpbotevent start <type> <difficulty> <player>");
            return;
        }

        // startEvent returns false while another event runs, and then changes nothing.
        if (!eventManager.startEvent(type, difficulty, target)) {
            sender.sendMessage(ChatColor.RED + "An event is already running. Stop it with /pvpbotevent stop.");
            return;
        }
        // The difficulty is shown as its enum name lower-cased, so HARD reads as hard.
        sender.sendMessage(ChatColor.GREEN + "Manhunt started on " + target.getName()
                + " (" + difficulty.name().toLowerCase() + ").");
    }

    // ── /pvpboteventtime ──────────────────────────────────────────────────────

    private boolean onEventTime(CommandSender sender, String[] args) {
        // With no argument, the current duration is shown and nothing is changed.
        if (args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "Event duration: " + eventManager.getEventDuration() + "s.");
            sender.sendMessage(ChatColor.GRAY + "  Change it: /pvpboteventtime <seconds>");
            return true;
        }
        int seconds;
        try {
            // Only a parse failure is refused here; a small number such as 5 is passed on, and the
            // reply then shows what the manager actually stored.
            seconds = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "The duration must be a whole number of seconds.");
            return true;
        }
        // setEventDuration keeps the duration at 10 or more, so the stored value is reported.
        eventManager.setEventDuration(seconds);
        sender.sendMessage(ChatColor.GREEN + "Event duration set to " + eventManager.getEventDuration() + "s.");
        return true;
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW + "Usage: /pvpbotevent start <type> <difficulty> [player]");
        sender.sendMessage(ChatColor.YELLOW + "       /pvpbotevent stop");
        sender.sendMessage(ChatColor.GRAY + "  type: manhunt   difficulty: easy (1 hunter), normal (3), hard (5)");
        sender.sendMessage(ChatColor.GRAY + "  Duration: /pvpboteventtime [seconds]");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        // The alias check mirrors the label check in onCommand, so each command gets its own
        // suggestions.
        if (alias.equalsIgnoreCase("pvpboteventtime")) {
            // The only suggestion is the current duration, so tab fills in the value set now.
            if (args.length == 1) return List.of(String.valueOf(eventManager.getEventDuration()));
            return List.of();
        }
        if (args.length == 1) return Arrays.asList("start", "stop");
        // Only start takes further arguments.
        if (!args[0].equalsIgnoreCase("start")) return List.of();
        if (args.length == 2) return List.of("manhunt");
        if (args.length == 3) return Arrays.asList("easy", "normal", "hard");
        if (args.length == 4) {
            List<String> names = new ArrayList<>();
            // Every online player's name is offered, since start looks the player up by exact
            // name.
            for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
            return names;
        }
        return List.of();
    }
}
