// Stand-in for Bukkit's Server: the host's state (one world, the players who joined, plug-ins,
// commands, the scheduler and the tick count) and its console output, colour codes stripped.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final World world = new World(this, "world");
    private final List<Player> online = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final List<String> output = new ArrayList<>();
    private final boolean echo;
    private int currentTick;

    public Server(boolean echo) { this.echo = echo; }

    public int getCurrentTick() { return currentTick; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    /**
     * An unmodifiable list of the single world, where CraftBukkit returns a modifiable copy.
     */
    public List<World> getWorlds() { return List.of(world); }
    /**
     * A modifiable snapshot, where CraftBukkit gives an unmodifiable live view of the online
     * players.
     */
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(online); }
    public Map<String, PluginCommand> getCommands() { return commands; }

    public Player getPlayerExact(String name) {
        for (Player p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void addOnlinePlayer(Player player) { online.add(player); }

    /** A permission that plugin.yml gives to every player, not only to ops. */
    public boolean isDefaultPermission(String permission) { return defaultPermissions.contains(permission); }
    public void addDefaultPermission(String permission) { defaultPermissions.add(permission); }

    public int broadcastMessage(String message) {
        print("[broadcast] " + message);
        return online.size();
    }

    /** Advances one tick: the tasks due now run. */
    public void tick() { scheduler.tick(++currentTick); }

    public void print(String line) {
        String plain = ChatColor.stripColor(line);
        output.add(plain);
        if (echo) System.out.println(plain);
    }

    /** Every line printed so far. */
    public List<String> getOutput() { return output; }

    public static String plain(Component c) {
        StringBuilder sb = new StringBuilder(c instanceof TextComponent t ? t.content() : "");
        for (Component child : c.children()) sb.append(plain(child));
        return ChatColor.stripColor(sb.toString());
    }

    /** "3 x GOLDEN_APPLE {SHARPNESS 5} {lore}" */
    public static String describe(ItemStack stack) {
        StringBuilder sb = new StringBuilder(stack.getAmount() + " x " + stack.getType());
        ItemMeta meta = stack.getItemMeta();
        if (meta != null && !meta.getEnchants().isEmpty()) {
            sb.append(meta.getEnchants().entrySet().stream().map(e -> e.getKey().getName() + " " + e.getValue())
                    .collect(Collectors.joining(", ", " {", "}")));
        }
        if (meta != null && meta.hasLore()) sb.append(" {").append(String.join(" ", meta.getLore())).append('}');
        return sb.toString();
    }
}
