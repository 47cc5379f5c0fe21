package com.talrato.command;

import com.talrato.ServerSettings;
import com.talrato.TalraToPlugin;
import com.talrato.bot.BotConfig;
import com.talrato.kit.CustomKit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Executes {@code /botspawn <name> [gear] [enchants] [skill] [offhand] [pvptype] [count] [option...]}
 * from players or CommandBlocks.
 *
 * <ul>
 *   <li>name – {@code <invis>} makes the bots invisible, {@code <cof>} spreads them on an arc
 *       before the player (a full circle from a command block), {@code <r4nd0m>} gives each bot a
 *       random name</li>
 *   <li>gear – naked | leather | gold | iron | diamond | netherite | stacked | a saved custom kit
 *       (default diamond)</li>
 *   <li>enchants – broke | normal | decent | rich (default decent)</li>
 *   <li>skill – noob | average | pro | insane (default average)</li>
 *   <li>offhand – totem | shield | none (default none, or the kit's own)</li>
 *   <li>pvptype – sword | nmace | htcarter | ltcarter (default sword, or nmace for a mace kit)</li>
 *   <li>count – a whole number of at least 1 (default 1)</li>
 *   <li>options – cov | mending | team:&lt;name&gt; | wl:&lt;player&gt;[,&lt;player&gt;...]</li>
 * </ul>
 */
public class BotSpawnCommand implements CommandExecutor, TabCompleter {

    private final TalraToPlugin plugin;

    private static final List<String> GEAR_OPTIONS    =
            Arrays.asList("naked", "leather", "gold", "iron", "diamond", "netherite", "stacked");
    private static final List<String> ENCHANT_OPTIONS = Arrays.asList("broke", "normal", "decent", "rich");
    private static final List<String> SKILL_OPTIONS   = Arrays.asList("noob", "average", "pro", "insane");
    private static final List<String> OFFHAND_OPTIONS = Arrays.asList("totem", "shield", "none");
    private static final List<String> PVP_OPTIONS     = Arrays.asList("sword", "nmace", "htcarter", "ltcarter");
    private static final List<String> COUNT_OPTIONS   = Arrays.asList("1", "2", "3", "5", "10");

    public BotSpawnCommand(TalraToPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // ── Sender position resolution ───────────────────────────────────────
        Location spawnLocation;
        float facingYaw;

        // Only players are permission-checked. Command blocks spawn without a check.
        if (sender instanceof Player player) {
            if (!player.hasPermission("talrato.spawn")) {
                player.sendMessage(ChatColor.RED + "You don't have permission.");
                return true;
            }
            spawnLocation = player.getLocation();
            // spawnBotsCof centres the arc on the player's yaw, where the player looks.
            facingYaw = spawnLocation.getYaw();
        } else if (sender instanceof BlockCommandSender block) {
            // Centre of the command block, 3 blocks above it. NaN spreads <cof> bots on a full circle.
            spawnLocation = block.getBlock().getLocation().add(0.5, 3.0, 0.5);
            facingYaw = Float.NaN;
        } else {
            sender.sendMessage(ChatColor.RED
                    + "Command blocks or players only — console has no world position.");
            return true;
        }

        // ── Argument validation ───────────────────────────────────────────────
        if (args.length < 1) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /botspawn <name> [gear] [enchants] [skill]"
                    + " [offhand] [pvptype] [count] [cov] [mending] [team:<name>] [wl:<player>,...]");
            sender.sendMessage(ChatColor.GRAY + "  name tags: <cof> arc spawn, <invis> invisible, <r4nd0m> random names");
            sender.sendMessage(ChatColor.GRAY + "  defaults: diamond decent average none sword 1");
            return true;
        }

        String rawName = args[0];

        // Strip tags from the name
        boolean tagCof    = rawName.toLowerCase().contains("<cof>");
        boolean tagInvis  = rawName.toLowerCase().contains("<invis>");
        // Only the all-lower and all-upper tag spellings are removed.
        String name = rawName
                .replace("<cof>",   "").replace("<COF>",   "")
                .replace("<invis>", "").replace("<INVIS>", "")
                .trim();

        // The placeholder is matched after tags are stripped and the name is trimmed.
        boolean randomName = name.equalsIgnoreCase("<r4nd0m>");

        // ── Parse gear, enchants, skill, offhand and PvP type ─────────────────
        // A GearTier name wins over a saved kit of the same name.
        CustomKit kit = args.length >= 2 && !GEAR_OPTIONS.contains(args[1].toLowerCase())
                ? plugin.getCustomKitRegistry().get(args[1]) : null;
        BotConfig.GearTier gear = kit != null ? BotConfig.GearTier.CUSTOM
                : parse(sender, args, 1, BotConfig.GearTier.class, gearChoices(), "gear", BotConfig.GearTier.DIAMOND);
        if (gear == null) return true;
        BotConfig.EnchantTier enchants = parse(sender, args, 2, BotConfig.EnchantTier.class,
                ENCHANT_OPTIONS, "enchants", BotConfig.EnchantTier.DECENT);
        if (enchants == null) return true;
        BotConfig.SkillLevel skill = parse(sender, args, 3, BotConfig.SkillLevel.class,
                SKILL_OPTIONS, "skill", BotConfig.SkillLevel.AVERAGE);
        if (skill == null) return true;
        // A kit's own off hand and mace set the defaults.
        BotConfig.OffhandItem kitOffhand = kit == null ? BotConfig.OffhandItem.NONE
                : kit.hasTotem() ? BotConfig.OffhandItem.TOTEM
                : kit.hasShield() ? BotConfig.OffhandItem.SHIELD : BotConfig.OffhandItem.NONE;
        BotConfig.OffhandItem offhand = parse(sender, args, 4, BotConfig.OffhandItem.class,
                OFFHAND_OPTIONS, "offhand", kitOffhand);
        if (offhand == null) return true;
        BotConfig.PvpType pvpType = parse(sender, args, 5, BotConfig.PvpType.class, PVP_OPTIONS, "pvptype",
                kit != null && kit.hasMace() ? BotConfig.PvpType.NMACE : BotConfig.PvpType.SWORD);
        if (pvpType == null) return true;

        // ── Parse count ───────────────────────────────────────────────────────
        int count = 1;
        if (args.length >= 7) {
            try {
                count = Integer.parseInt(args[6]);
            } catch (NumberFormatException e) {
                count = 0;
            }
            if (count < 1) {
                sender.sendMessage(ChatColor.RED + "Invalid count. Use a whole number of at least 1.");
                return true;
            }
        }

        // ── Parse options ─────────────────────────────────────────────────────
        boolean cov = false;
        boolean mending = false;
        String team = null;
        Set<String> whitelist = new HashSet<>();
        for (int i = 7; i < args.length; i++) {
            String option = args[i].toLowerCase();
            if (option.equals("cov")) {
                cov = true;
            } else if (option.equals("mending")) {
                mending = true;
            } else if (option.startsWith("team:")) {
                team = args[i].substring(5);
                if (!plugin.getBotTeamRegistry().exists(team)) {
                    sender.sendMessage(ChatColor.RED + "Unknown team '" + team + "'. Teams: "
                            + String.join(", ", plugin.getBotTeamRegistry().getTeamNames()));
                    return true;
                }
            } else if (option.startsWith("wl:")) {
                whitelist.addAll(Arrays.asList(args[i].substring(3).split(",")));
            } else {
                sender.sendMessage(ChatColor.RED + "Invalid option '" + args[i]
                        + "'. Choose: cov, mending, team:<name>, wl:<player>[,<player>...]");
                return true;
            }
        }

        // ── Bot limit ─────────────────────────────────────────────────────────
        int limit = ServerSettings.get().getBotLimit();
        if (plugin.getBotManager().getBotCount() + count > limit) {
            sender.sendMessage(ChatColor.RED + "That would pass the bot limit of " + limit + ".");
            return true;
        }

        // ── Spawn the bots ────────────────────────────────────────────────────
        BotConfig config = new BotConfig(name, gear, enchants, skill, offhand, pvpType, whitelist,
                tagInvis, cov, mending, kit != null ? kit.getName() : null, team);
        int spawned = tagCof
                ? plugin.getBotManager().spawnBotsCof(config, spawnLocation, count, randomName, facingYaw, 90f, 3.0)
                : plugin.getBotManager().spawnBots(config, spawnLocation, count, randomName);
        sender.sendMessage(ChatColor.GREEN + "Spawned " + spawned + " PvP bot(s).");
        if (spawned < count) {
            sender.sendMessage(ChatColor.RED + "" + (count - spawned) + " bot name(s) already taken.");
        }
        return true;
    }

    /** The GearTier names followed by the saved kit names. */
    private List<String> gearChoices() {
        List<String> choices = new ArrayList<>(GEAR_OPTIONS);
        choices.addAll(plugin.getCustomKitRegistry().getKitNames());
        return choices;
    }

    /**
     * Reads args[index] as a constant of type, any case, or gives def when the argument is absent.
     * A value outside choices is refused with a message naming them and gives null.
     */
    private static <E extends Enum<E>> E parse(CommandSender sender, String[] args, int index, Class<E> type,
                                               List<String> choices, String what, E def) {
        if (args.length <= index) return def;
        if (!choices.contains(args[index].toLowerCase())) {
            sender.sendMessage(ChatColor.RED + "Invalid " + what + ". Choose: " + String.join(", ", choices));
            return null;
        }
        return Enum.valueOf(type, args[index].toUpperCase());
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        // The name argument is free-form, so no suggestions are given for it.
        if (args.length >= 8) {
            List<String> options = new ArrayList<>(Arrays.asList("cov", "mending", "wl:"));
            for (String team : plugin.getBotTeamRegistry().getTeamNames()) options.add("team:" + team);
            return options;
        }
        return switch (args.length) {
            case 2 -> gearChoices();
            case 3 -> ENCHANT_OPTIONS;
            case 4 -> SKILL_OPTIONS;
            case 5 -> OFFHAND_OPTIONS;
            case 6 -> PVP_OPTIONS;
            case 7 -> COUNT_OPTIONS;
            default -> List.of();
        };
    }
}
