/*
 * Runs a repeating spawn of friendly bots at one fixed origin, each spawn after a random delay,
 * and also handles /cycleset, which changes that delay range. onCommand either stops the cycle, or
 * records the origin and starts two scheduler tasks: a watcher that checks for players every 5
 * seconds, and a self-rescheduling spawn chain. The enabled and paused flags and the two task
 * handles are shared by these callbacks and decide whether the chain keeps going. Each spawned bot
 * gets its own short timer that pushes it away from the nearest Wither or player.
 */
package com.talrato.command;

import com.talrato.TalraToPlugin;
import com.talrato.bot.FriendlyBot;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wither;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * /spawnbotcycle [x y z] <start|stop>
 * /cycleset <min> <max>
 *
 * Repeatedly spawns friendly bots at the given coords on a random interval.
 * Every spawned bot briefly flees the nearest Wither or player.
 *
 * The cycle automatically PAUSES when no player is within 500 blocks
 * and RESUMES when one comes back.
 *
 * /cycleset changes the spawn interval range at any time.
 * Defaults: min=1, max=13 seconds.
 */
public class SpawnBotCycleCommand implements CommandExecutor, TabCompleter {

    private final TalraToPlugin plugin;
    /**
     * Shared by the spawn-delay roll and by the fallback flee direction.
     */
    private final Random random = new Random();

    /**
     * While non-null, a spawn is already pending, and scheduleNext refuses to start a second
     * chain.
     */
    private BukkitTask cycleTask   = null; // next scheduled spawn
    private BukkitTask watchTask   = null; // player-proximity watcher

    /**
     * Holds a clone taken at start, so later changes to the sender's location object cannot move
     * it.
     */
    private Location cycleOrigin   = null;
    /**
     * enabled means the user started the cycle; paused is a separate, temporary off-switch that
     * only the proximity watcher sets.
     */
    private boolean  enabled       = false;
    private boolean  paused        = false; // true when no player nearby

    // Interval range in ticks (20 ticks = 1 second). Configurable via /cycleset.
    private int minTicks = 20;   // 1 second minimum
    private int maxTicks = 260;  // 13 seconds maximum

    // Radius within which at least one player must be for bots to spawn.
    private static final double PLAYER_RADIUS    = 500.0;
    /**
     * Kept squared so that it compares directly against distanceSquared without a square root.
     */
    private static final double PLAYER_RADIUS_SQ = PLAYER_RADIUS * PLAYER_RADIUS;

    /**
     * Counts runs of the flee timer, which fires every 2 ticks, not single ticks.
     */
    private static final int ESCAPE_TICKS = 60;

    public SpawnBotCycleCommand(TalraToPlugin plugin) {
        this.plugin = plugin;
    }

    // ── /cycleset ─────────────────────────────────────────────────────────────

    public boolean onCycleSet(CommandSender sender, String[] args) {
        // Non-player senders always pass hasPermission.
        if (!hasPermission(sender)) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /cycleset <minSeconds> <maxSeconds>");
            sender.sendMessage(ChatColor.GRAY + "Current: min=" + (minTicks / 20)
                    + "s  max=" + (maxTicks / 20) + "s");
            return true;
        }
        int minS, maxS;
        try {
            minS = Integer.parseInt(args[0]);
            maxS = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Both values must be integers.");
            return true;
        }
        // Rejects values such as 0 5 or 10 3, so minTicks stays at least 20 and maxTicks is never
        // below it.
        if (minS < 1 || maxS < minS) {
            sender.sendMessage(ChatColor.RED + "min must be >= 1 and max must be >= min.");
            return true;
        }

        // Read again on every scheduleNext, so a spawn that is already pending keeps its old delay
        // and the new range applies from the next one.
        minTicks = minS * 20;
        maxTicks = maxS * 20;

        sender.sendMessage(ChatColor.GREEN + "Cycle interval set: "
                + minS + "s – " + maxS + "s.");
        return true;
    }

    // ── /spawnbotcycle ────────────────────────────────────────────────────────

    @Override
    public boolean onCommand(CommandSender sender, Command command,
                             String label, String[] args) {

        // /cycleset is a separate alias but same executor
        if (label.equalsIgnoreCase("cycleset")) {
            return onCycleSet(sender, args);
        }

        if (!hasPermission(sender)) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }
        if (args.length == 0) { sendUsage(sender); return true; }

        // The action is taken from the last argument, so "/spawnbotcycle 1 2 3 stop" also stops
        // and the coordinates are ignored.
        String action = args[args.length - 1].toLowerCase();
        if (!action.equals("start") && !action.equals("stop")) {
            sendUsage(sender); return true;
        }

        if (action.equals("stop")) {
            if (!enabled) {
                sender.sendMessage(ChatColor.YELLOW + "No bot cycle is running.");
                return true;
            }
            stopCycle();
            enabled = false;
            sender.sendMessage(ChatColor.GREEN + "Bot cycle stopped.");
            return true;
        }

        // start
        Location origin;
        // Four arguments mean x y z plus the action; the world comes from the sender, or the first
        // loaded world for the console.
        if (args.length == 4) {
            try {
                double x = Double.parseDouble(args[0]);
                double y = Double.parseDouble(args[1]);
                double z = Double.parseDouble(args[2]);
                World  w = resolveWorld(sender);
                if (w == null) {
                    sender.sendMessage(ChatColor.RED + "Could not determine world.");
                    return true;
                }
                origin = new Location(w, x, y, z);
            } catch (NumberFormatException e) { sendUsage(sender); return true; }
        } else if (args.length == 1) {
            // With no coordinates, the sender's own position is used; the console has none, so it
            // gets the error message.
            origin = resolveLocation(sender);
            if (origin == null) {
                sender.sendMessage(ChatColor.RED + "Provide coordinates: /spawnbotcycle <x> <y> <z> start");
                return true;
            }
        } else {
            sendUsage(sender); return true;
        }

        // Cancels any earlier cycle first, so a second start moves the origin instead of running
        // two spawn chains.
        stopCycle();
        cycleOrigin = origin.clone();
        enabled     = true;
        paused      = false;

        sender.sendMessage(ChatColor.GREEN + "Bot cycle started at " + ChatColor.WHITE
                + formatLoc(cycleOrigin) + ChatColor.GREEN + ". Interval: "
                + (minTicks / 20) + "–" + (maxTicks / 20) + "s.");

        // The watcher's first check runs after 100 ticks, so a spawn with a shorter delay can
        // still happen before a pause is detected.
        startProximityWatcher();
        scheduleNext();
        return true;
    }

    // ── Player-proximity watcher ──────────────────────────────────────────────

    private void startProximityWatcher() {
        if (watchTask != null) watchTask.cancel();
        watchTask = new BukkitRunnable() {
            @Override public void run() {
                // Ends the watcher once the cycle is stopped, even if stopCycle did not cancel it.
                if (!enabled) { cancel(); return; }
                boolean anyNearby = hasNearbyPlayer();
                // Acts only when the state changes, so each pause or resume is broadcast once.
                if (paused && anyNearby) {
                    paused = false;
                    Bukkit.broadcastMessage(ChatColor.YELLOW + "[BotCycle] Player detected — resuming.");
                    scheduleNext();
                } else if (!paused && !anyNearby) {
                    paused = true;
                    // Only the pending spawn is cancelled; the watcher keeps running so it can
                    // notice a player coming back.
                    stopCycleTaskOnly();
                    Bukkit.broadcastMessage(ChatColor.YELLOW
                            + "[BotCycle] No players within " + (int)PLAYER_RADIUS + " blocks — pausing.");
                }
            }
        }.runTaskTimer(plugin, 100L, 100L); // every 5 seconds
    }

    private boolean hasNearbyPlayer() {
        if (cycleOrigin == null || cycleOrigin.getWorld() == null) return false;
        for (Player p : cycleOrigin.getWorld().getPlayers()) {
            // Spectators, dead players and bots (not online) never keep the cycle running.
            if (p.getGameMode() == GameMode.SPECTATOR) continue;
            if (p.isDead() || !p.isOnline()) continue;
            // Any one player in range is enough. Players in spectator mode, dead players and
            // players that are not online are skipped.
            if (cycleOrigin.distanceSquared(p.getLocation()) <= PLAYER_RADIUS_SQ) return true;
        }
        return false;
    }

    // ── Scheduling ────────────────────────────────────────────────────────────

    private void scheduleNext() {
        // Returns early while a spawn is pending, when the cycle is stopped, or when it is paused;
        // the watcher's resume calls this method again.
        if (cycleTask != null || !enabled || paused) return;
        // Use the current min/max range — random each time
        int range = Math.max(1, maxTicks - minTicks);
        // With the defaults of 20 and 260, range is 240 and nextInt(241) gives 0 to 240, so the
        // delay is 20 to 260 ticks; with min equal to max, range is forced to 1 and the delay is
        // min or min+1 ticks.
        int delay = minTicks + random.nextInt(range + 1);
        cycleTask = new BukkitRunnable() {
            @Override public void run() {
                // Cleared before scheduleNext runs, otherwise that method's guard would see this
                // finished task and end the chain.
                cycleTask = null;
                if (!enabled || paused) return;
                spawnCycleBot();
                scheduleNext();
            }
        }.runTaskLater(plugin, delay);
    }

    private void spawnCycleBot() {
        if (cycleOrigin == null || cycleOrigin.getWorld() == null) return;
        String name = plugin.getBotManager().generateRandomFriendlyName();
        // Spawns 3 blocks above the origin.
        Location spawnLoc = cycleOrigin.clone().add(0, 3, 0);

        FriendlyBot bot = plugin.getBotManager().spawnFriendlyBotAndReturn(
                name, null, false, spawnLoc);
        // A failed spawn gets no flee timer, but the chain still schedules the next spawn.
        if (bot == null) return;

        // Push the bot away from the nearest threat for a short while
        new BukkitRunnable() {
            int ticks = 0;
            @Override public void run() {
                if (!bot.isAlive()) { cancel(); return; }
                Player entity = bot.getEntity();
                if (entity == null) { cancel(); return; }
                ticks++;
                // The counter reaches 60 on the 60th run, so the bot is pushed on runs 1 to 59, at
                // ticks 10, 12, up to 126 after spawning.
                if (ticks >= ESCAPE_TICKS) { cancel(); return; }

                Entity threat = findNearestThreat(entity);
                // Stops fleeing for good as soon as no threat is in range on any run.
                if (threat == null) { cancel(); return; }

                Vector away = entity.getLocation().toVector()
                        .subtract(threat.getLocation().toVector()).setY(0);
                // A zero vector cannot be normalized because it gives NaN, so a bot standing on
                // the threat picks a random horizontal direction.
                if (away.lengthSquared() < 0.001) {
                    away = new Vector(random.nextDouble() - 0.5, 0,
                                     random.nextDouble() - 0.5);
                }
                // Sets a horizontal speed of 0.5 with a small upward lift of 0.1.
                away.normalize().multiply(0.5).setY(0.1);
                entity.setVelocity(away);

                if (bot.getNPC() != null && bot.getNPC().isSpawned()) {
                    // away now has a horizontal length of 0.5 and y 0.1, so multiplying by 10 puts
                    // the target about 5 blocks out and 1 block up.
                    Location escapeDest = entity.getLocation().clone().add(
                            away.clone().multiply(10));
                    // Avoid water
                    if (escapeDest.getBlock().getType()
                            != Material.WATER) {
                        // Navigation is set only when the target block itself is not water;
                        // otherwise this run uses only the velocity push.
                        bot.getNPC().getNavigator()
                                .getLocalParameters()
                                .speedModifier(1.3f)
                                .avoidWater(true)
                                .range(64f);
                        bot.getNPC().getNavigator().setTarget(escapeDest);
                    }
                }
            }
        }.runTaskTimer(plugin, 10L, 2L);
    }

    /**
     * Searches a box reaching 30 blocks out horizontally and 10 vertically. Any Player counts, so
     * other bots' player entities can also be treated as threats.
     */
    private Entity findNearestThreat(Player from) {
        double nearestSq = Double.MAX_VALUE;
        Entity nearest   = null;
        for (Entity e : from.getNearbyEntities(30, 10, 30)) {
            if (!(e instanceof Wither) && !(e instanceof Player)) continue;
            double dSq = from.getLocation().distanceSquared(e.getLocation());
            if (dSq < nearestSq) { nearestSq = dSq; nearest = e; }
        }
        return nearest;
    }

    // ── Stop ──────────────────────────────────────────────────────────────────

    private void stopCycle() {
        // Stops everything; stopCycleTaskOnly alone is used when pausing, so the watcher survives.
        stopCycleTaskOnly();
        if (watchTask != null) { watchTask.cancel(); watchTask = null; }
    }

    private void stopCycleTaskOnly() {
        if (cycleTask != null) { cycleTask.cancel(); cycleTask = null; }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private boolean hasPermission(CommandSender sender) {
        // Only players are checked against talrato.spawn; command blocks and the console are
        // always allowed.
        if (sender instanceof Player p) return p.hasPermission("talrato.spawn");
        return true;
    }

    private Location resolveLocation(CommandSender sender) {
        if (sender instanceof Player p) return p.getLocation();
        // Centres on the command block and lifts 3 blocks above it.
        if (sender instanceof BlockCommandSender b)
            return b.getBlock().getLocation().add(0.5, 3, 0.5);
        return null;
    }

    private World resolveWorld(CommandSender sender) {
        if (sender instanceof Player p) return p.getWorld();
        if (sender instanceof BlockCommandSender b)
            return b.getBlock().getWorld();
        if (!Bukkit.getWorlds().isEmpty()) return Bukkit.getWorlds().get(0);
        return null;
    }

    private String formatLoc(Location l) {
        // Rounds each coordinate to a whole number for display, for example 12.6 becomes 13.
        return String.format("%.0f, %.0f, %.0f", l.getX(), l.getY(), l.getZ());
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW +
                "Usage: /spawnbotcycle [x y z] <start|stop>");
        sender.sendMessage(ChatColor.GRAY +
                "  Bots spawn every " + (minTicks/20) + "–" + (maxTicks/20) + "s, "
                + "flee danger, wander, fight back if hit.");
        sender.sendMessage(ChatColor.GRAY +
                "  Auto-pauses when no player is within " + (int)PLAYER_RADIUS + " blocks.");
        sender.sendMessage(ChatColor.GRAY +
                "  Change interval: /cycleset <minS> <maxS>");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        // Suggests the default interval of 1 and 13 seconds as the two arguments.
        if (alias.equalsIgnoreCase("cycleset")) {
            if (args.length == 1) return List.of("1");
            if (args.length == 2) return List.of("13");
            return List.of();
        }
        if (args.length == 1) return Arrays.asList("start", "stop");
        // At the fourth argument, after x y z, the action is suggested again.
        if (args.length == 4) return Arrays.asList("start", "stop");
        return List.of();
    }
}
