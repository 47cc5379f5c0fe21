// Stand-in for Bukkit's Entity: id, UUID, location, stored velocity, removal and custom name.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid = UUID.randomUUID();
    private World world;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean removed;
    private boolean gravity = true;
    private boolean invulnerable;
    private String customName;

    public void setLocationInternal(World world, Location loc) {
        this.world = world;
        this.location = new Location(world, loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public World getWorld() { return world; }
    public Location getLocation() { return location.clone(); }
    public Server getServer() { return Bukkit.getServer(); }
    public Chunk getChunk() { return new Chunk(); }

    public boolean teleport(Location loc) {
        setLocationInternal(loc.getWorld() != null ? loc.getWorld() : world, loc);
        return true;
    }

    public void setRotation(float yaw, float pitch) { location.setYaw(yaw); location.setPitch(pitch); }

    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    /**
     * Silent, like fire ticks and name visibility, is ignored here, where Bukkit stores each of
     * them.
     */
    public void setSilent(boolean silent) { }
    public void setFireTicks(int ticks) { }
    public void setCustomName(String name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { }
    public boolean isInWater() { return location.getBlock().getType() == Material.WATER; }

    public boolean isDead() { return removed; }
    public boolean isValid() { return !removed && !isDead(); }

    public void remove() {
        removed = true;
        if (world != null) world.removeEntity(this);
    }

    /**
     * Compares positions only, where Bukkit tests the entities' bounding boxes; without a world
     * this throws NullPointerException.
     */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            Location l = e.location;
            if (e != this && Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                    && Math.abs(l.getZ() - location.getZ()) <= z) out.add(e);
        }
        return out;
    }

    /** The kind and name that the host's console prints. */
    public String describe() {
        return getClass().getSimpleName() + (customName != null ? " " + customName : "") + " at " + location;
    }
}
