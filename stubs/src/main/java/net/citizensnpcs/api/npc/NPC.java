// Stand-in for Citizens' NPC: spawn makes an NPC player at the location; traits are created on
// first use and linked to the NPC.
package net.citizensnpcs.api.npc;

import java.util.HashMap;
import java.util.Map;

import net.citizensnpcs.api.ai.Navigator;
import net.citizensnpcs.api.trait.Trait;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class NPC {
    public enum Metadata { NAMEPLATE_VISIBLE, COLLIDABLE, USE_MINECRAFT_AI }

    private final String name;
    private final MetadataStore data = new MetadataStore();
    private final Map<Class<?>, Trait> traits = new HashMap<>();
    private final Navigator navigator = new Navigator(this);
    private boolean isProtected = true;
    private Player entity;

    NPC(String name) { this.name = name; }

    public String getName() { return name; }
    public MetadataStore data() { return data; }
    public void setProtected(boolean p) { isProtected = p; }
    public Navigator getNavigator() { return navigator; }
    public Entity getEntity() { return entity; }
    public boolean isSpawned() { return entity != null; }

    public <T extends Trait> T getOrAddTrait(Class<T> type) {
        Trait t = traits.get(type);
        if (t == null) {
            try {
                t = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
            t.linkToNPC(this);
            traits.put(type, t);
        }
        return type.cast(t);
    }

    public boolean spawn(Location loc) {
        if (entity != null) return false;
        // Always makes a Player, whatever entity type createNPC was given, unlike Citizens, which
        // spawns an entity of the NPC's type.
        entity = new Player(name);
        loc.getWorld().addEntity(entity, loc);
        for (Trait t : traits.values()) t.onSpawn();
        return true;
    }

    public boolean despawn() {
        if (entity == null) return false;
        navigator.cancelNavigation();
        entity.remove();
        entity = null;
        return true;
    }
}
