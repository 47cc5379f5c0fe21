// Stand-in for Bukkit's World: a flat world (STONE below y=64, AIR above unless set) that holds
// the entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class World {
    private final String name;
    private final Server server;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(Server server, String name) { this.server = server; this.name = name; }

    public String getName() { return name; }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), y < 64 ? Material.STONE : Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) { blocks.put(List.of(x, y, z), type); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public int getHighestBlockYAt(Location loc) {
        int y = 63;
        for (Map.Entry<List<Integer>, Material> e : blocks.entrySet()) {
            List<Integer> p = e.getKey();
            if (p.get(0) == loc.getBlockX() && p.get(2) == loc.getBlockZ() && p.get(1) > y && e.getValue() != Material.AIR) y = p.get(1);
        }
        while (y > 0 && getType(loc.getBlockX(), y, loc.getBlockZ()) == Material.AIR) y--;
        return y;
    }

    /** Entities in this world that have not been removed. */
    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public <T> List<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }

    /** Real players and NPC players. */
    public List<Player> getPlayers() { return getEntitiesByClass(Player.class); }

    public void addEntity(Entity e, Location loc) {
        e.setLocationInternal(this, loc);
        entities.add(e);
    }

    public void removeEntity(Entity e) { entities.remove(e); }

    public <T extends Entity> T spawn(Location loc, Class<T> type) { return spawn(loc, type, null); }

    public <T extends Entity> T spawn(Location loc, Class<T> type, Consumer<? super T> setup) {
        try {
            T e = type.getDeclaredConstructor().newInstance();
            e.setLocationInternal(this, loc);
            if (setup != null) setup.accept(e);
            entities.add(e);
            return e;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("cannot spawn " + type.getSimpleName(), ex);
        }
    }

    /**
     * Spawns the item exactly at the location, without the small random offset Bukkit adds.
     */
    public Item dropItemNaturally(Location loc, ItemStack stack) {
        Item item = spawn(loc, Item.class);
        item.setItemStack(stack.clone());
        server.print("[drop] " + Server.describe(stack) + " at " + loc);
        return item;
    }

    /**
     * The spread is ignored, so the arrow flies exactly along the direction; Bukkit randomizes the
     * direction by it.
     */
    public Arrow spawnArrow(Location loc, Vector direction, float speed, float spread) {
        Arrow arrow = spawn(loc, Arrow.class);
        arrow.setVelocity(direction.clone().normalize().multiply(speed));
        return arrow;
    }

    /**
     * Plays nothing to players and ignores volume and pitch; it only prints the sound and place.
     */
    public void playSound(Location loc, Sound sound, float volume, float pitch) {
        server.print("[sound] " + sound.name() + " at " + loc);
    }

    /**
     * Draws nothing and ignores every argument.
     */
    public void spawnParticle(Particle particle, Location loc, int count, double dx, double dy, double dz, double extra) {
    }
}
