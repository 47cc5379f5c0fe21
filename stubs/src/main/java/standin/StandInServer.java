// The stand-in host: a small server in place of Paper with Citizens. It loads a plug-in from its
// jar (or classes folder), gives it plugins/<name>/ as data folder, enables it, runs the first
// tick, and then takes console actions, one a line, from standard input or from run(). "stop" or
// the end of input disables the plug-ins and exits.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Each new host points Bukkit and CitizensAPI at its own Server and NPC registry, replacing
 * whatever they held.
 */
public class StandInServer {
    private final Server server;
    private final World world;
    private final JavaPlugin plugin;
    /**
     * The console passes every permission check and prints replies with a [console] prefix.
     */
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { server.print("[console] " + message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    /** Starts a server in root with the plug-in at pluginPath, and "Citizens" present or not. */
    public StandInServer(File pluginPath, File root, boolean citizens, boolean echo) throws IOException, ReflectiveOperationException {
        server = new Server(echo);
        // Set before the plug-in loads because its logger, getCommand and the scheduler reach the
        // server through Bukkit.getServer.
        Bukkit.setServer(server);
        world = server.getWorlds().get(0);
        // The registry is set even when citizens is false; the flag only decides whether a
        // Citizens plug-in is listed.
        CitizensAPI.setNPCRegistry(new NPCRegistry());
        if (citizens) {
            server.getPluginManager().addPlugin(new Plugin() {
                @Override public String getName() { return "Citizens"; }
                @Override public boolean isEnabled() { return true; }
            });
        }
        // The host's loader is the parent, so with parent-first lookup the plug-in links to the
        // host's Bukkit and Citizens classes.
        URLClassLoader loader = new URLClassLoader(new URL[]{pluginPath.toURI().toURL()}, StandInServer.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException("no plugin.yml in " + pluginPath);
        Map<String, Object> desc;
        try (InputStream in = yml.openStream()) { desc = new Yaml().load(in); }
        String name = (String) desc.get("name");
        // main must name a JavaPlugin subclass with an accessible no-argument constructor.
        plugin = (JavaPlugin) Class.forName((String) desc.get("main"), true, loader).getDeclaredConstructor().newInstance();
        // init runs before registering and enabling, so the name, the root/plugins/<name> folder
        // and the logger are ready for onEnable.
        plugin.init(name, new File(root, "plugins/" + name));
        server.getPluginManager().addPlugin(plugin);
        // Commands are keyed by lower-cased name, the key getCommand and dispatch look up; without
        // a usage they get /<command>.
        for (Map.Entry<String, Map<String, Object>> e : section(desc, "commands").entrySet()) {
            Object usage = e.getValue() == null ? null : e.getValue().get("usage");
            server.getCommands().put(e.getKey().toLowerCase(),
                    new PluginCommand(e.getKey(), usage != null ? usage.toString() : "/<command>", plugin));
        }
        for (Map.Entry<String, Map<String, Object>> e : section(desc, "permissions").entrySet()) {
            // Only a default of the YAML boolean true counts; op, false or a quoted "true" string
            // leaves the permission out.
            if (e.getValue() != null && Boolean.TRUE.equals(e.getValue().get("default"))) server.addDefaultPermission(e.getKey());
        }
        plugin.setEnabled(true);
        // A real server runs its first tick once the plug-ins are enabled, before anyone joins.
        tick(1);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> section(Map<String, Object> desc, String key) {
        Object v = desc.get(key);
        return v instanceof Map ? (Map<String, Map<String, Object>>) v : Map.of();
    }

    public Server getServer() { return server; }
    public JavaPlugin getPlugin() { return plugin; }

    /** A player, real or NPC, by name; a living one first. */
    public Player player(String name) {
        Player found = null;
        for (Player p : world.getPlayers()) {
            // found is replaced only while it is dead, so the first living match sticks; if every
            // match is dead, the last one wins.
            if (p.getName().equalsIgnoreCase(name) && (found == null || found.isDead())) found = p;
        }
        if (found == null) throw new IllegalArgumentException("no player " + name);
        return found;
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            CitizensAPI.getNPCRegistry().stepNavigators();
        }
    }

    public void stop() {
        server.getPluginManager().disablePlugin(plugin);
        server.print("[host] stopped");
    }

    /** Runs one console action; false after "stop". */
    public boolean run(String line) {
        String[] t = line.trim().split("\\s+");
        try {
            switch (t[0]) {
                case "", "#" -> { }
                case "as" -> dispatch(player(t[1]), rest(line, 2), false);
                case "cmdblock" -> dispatch(commandBlock(world.getBlockAt(i(t[1]), i(t[2]), i(t[3]))), rest(line, 4), false);
                case "tab" -> dispatch(t[1].equalsIgnoreCase("console") ? console : player(t[1]), rest(line, 2), true);
                case "join" -> join(t);
                case "op" -> player(t[1]).setOp(true);
                case "tp" -> player(t[1]).teleport(new Location(world, d(t[2]), d(t[3]), d(t[4]), t.length > 5 ? (float) d(t[5]) : 0f, 0f));
                case "gamemode" -> player(t[1]).setGameMode(GameMode.valueOf(t[2].toUpperCase()));
                case "give" -> give(line);
                case "place" -> place(player(t[1]), world.getBlockAt(i(t[2]), i(t[3]), i(t[4])));
                case "block" -> world.getBlockAt(i(t[1]), i(t[2]), i(t[3])).setType(Material.valueOf(t[4].toUpperCase()));
                case "hit" -> player(t[2]).damage(d(t[3]), player(t[1]));
                case "tick" -> tick(i(t[1]));
                case "look" -> look();
                case "stop" -> { stop(); return false; }
                default -> {
                    if (t[0].startsWith("/")) dispatch(console, line.trim(), false);
                    else if (!t[0].startsWith("#")) server.print("[host] unknown action: " + line);
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure, such as too few words, a bad number or an unknown player or
            // material, is printed and the next line still runs.
            server.print("[host] could not run '" + line + "': " + e);
        }
        return true;
    }

    private static String rest(String line, int skip) {
        // Drops the first skip words, cutting at each first space and stripping blanks: rest("as
        // bob /say hi", 1) gives "bob /say hi"; trailing spaces stay.
        String s = line.stripLeading();
        // Only ' ' is searched for; with no space left, indexOf gives -1 and substring(0) keeps
        // the text whole.
        for (int k = 0; k < skip; k++) s = s.substring(s.indexOf(' ') + 1).stripLeading();
        return s;
    }

    /**
     * Floors rather than truncates, so "-0.5" gives -1 and "3.9" gives 3, naming the block that
     * contains the point.
     */
    private static int i(String s) { return (int) Math.floor(Double.parseDouble(s)); }
    private static double d(String s) { return Double.parseDouble(s); }

    private BlockCommandSender commandBlock(Block block) {
        // A sender named @ that passes every permission check and prints replies with a [command
        // block] prefix.
        return new BlockCommandSender() {
            @Override public Block getBlock() { return block; }
            @Override public void sendMessage(String message) { server.print("[command block] " + message); }
            @Override public String getName() { return "@"; }
            @Override public boolean hasPermission(String permission) { return true; }
        };
    }

    private void dispatch(CommandSender sender, String commandLine, boolean tab) {
        // Removes one leading slash and splits on single spaces with limit -1, so "/foo a  b "
        // gives foo, a, "", b, "".
        String[] parts = commandLine.replaceFirst("^/", "").split(" ", -1);
        String label = parts[0];
        List<String> args = new ArrayList<>(Arrays.asList(parts).subList(1, parts.length));
        PluginCommand cmd = server.getCommands().get(label.toLowerCase());
        if (cmd == null || !cmd.getPlugin().isEnabled()) {
            server.print("[host] Unknown command: /" + label);
            return;
        }
        try {
            if (tab) {
                // A bare /foo, or "tab bob /foo " with its trailing space, completes an empty
                // argument.
                if (args.isEmpty()) args.add("");
                server.print("[tab] " + String.join(", ", cmd.tabComplete(sender, label, args.toArray(new String[0]))));
            } else {
                // Executing drops the empty strings, so the example above runs with a and b.
                args.removeIf(String::isEmpty);
                cmd.execute(sender, label, args.toArray(new String[0]));
            }
        } catch (RuntimeException e) {
            // Caught here so a failing command prints this SEVERE line instead of run's host
            // message.
            server.print("[SEVERE] Unhandled exception executing /" + label + ": " + e);
            e.printStackTrace();
        }
    }

    private void join(String[] t) {
        Player p = new Player(t[1]);
        p.setOnline(true);
        // The position is used only when x, y and z are all given, else 0, 64, 0.
        world.addEntity(p, t.length > 4 ? new Location(world, d(t[2]), d(t[3]), d(t[4])) : new Location(world, 0, 64, 0));
        server.addOnlinePlayer(p);
        server.broadcastMessage(p.getName() + " joined the game");
        // The join event fires last, once the player is in the world and online list, so handlers
        // can find it.
        server.getPluginManager().callEvent(new PlayerJoinEvent(p));
    }

    /** give <player> <slot> <MATERIAL> [amount] [lore] */
    private void give(String line) {
        // A limit of 6 keeps all text after an amount as one lore string.
        String[] t = line.trim().split("\\s+", 6);
        Player p = player(t[1]);
        ItemStack item = new ItemStack(Material.valueOf(t[3].toUpperCase()));
        String lore = null;
        // A numeric fourth word is the amount and any later text the lore; otherwise all text
        // after the material is lore, so "give bob bag STONE 5 old rock" sets amount 5 with lore
        // "old rock".
        if (t.length > 4 && t[4].matches("\\d+")) {
            item.setAmount(Integer.parseInt(t[4]));
            if (t.length > 5) lore = t[5];
        } else if (t.length > 4) {
            lore = rest(line, 4);
        }
        if (lore != null) {
            ItemMeta meta = item.getItemMeta();
            meta.setLore(List.of(lore));
            item.setItemMeta(meta);
        }
        switch (t[2]) {
            case "hand" -> p.getInventory().setItemInMainHand(item);
            case "offhand" -> p.getInventory().setItemInOffHand(item);
            case "head" -> p.getInventory().setHelmet(item);
            case "chest" -> p.getInventory().setChestplate(item);
            case "legs" -> p.getInventory().setLeggings(item);
            case "feet" -> p.getInventory().setBoots(item);
            // Any slot word other than the six above, such as bag, puts the item in the first
            // empty slot.
            default -> p.getInventory().setItem(p.getInventory().firstEmpty(), item);
        }
    }

    private void place(Player p, Block block) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType() == Material.AIR) { server.print("[host] " + p.getName() + " holds nothing"); return; }
        BlockPlaceEvent event = new BlockPlaceEvent(block, p, hand, EquipmentSlot.HAND);
        // The event fires before anything changes, so a handler that cancels it leaves the block
        // and hand untouched.
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        block.setType(hand.getType());
        // One item is used, and a stack that reaches 0 is cleared from the hand.
        hand.setAmount(hand.getAmount() - 1);
        if (hand.getAmount() <= 0) p.getInventory().setItemInMainHand(null);
        server.print("[host] " + p.getName() + " placed " + block.getType() + " at " + block.getLocation());
    }

    private void look() {
        server.print("[look] tick " + server.getCurrentTick());
        for (Entity e : world.getEntities()) server.print("[look] " + e.describe());
    }

    public static void main(String[] args) throws Exception {
        // --no-citizens leaves Citizens out; the first argument not starting with -- is the
        // plug-in path, with a default jar.
        boolean citizens = !Arrays.asList(args).contains("--no-citizens");
        String jar = Arrays.stream(args).filter(a -> !a.startsWith("--")).findFirst().orElse("plugin/target/TalraTo.jar");
        // The working directory is the root, so data folders land in ./plugins/<name>.
        StandInServer host = new StandInServer(new File(jar), new File("."), citizens, true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // run has already called stop for a stop line, so main returns without calling it
            // again; only end of input reaches the stop below.
            if (!host.run(line)) return;
        }
        host.stop();
    }
}
