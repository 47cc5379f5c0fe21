// Stand-in for Citizens' NPCRegistry: creates, lists and deregisters NPCs, and steps the
// navigating ones each tick.
package net.citizensnpcs.api.npc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.entity.EntityType;

public class NPCRegistry implements Iterable<NPC> {
    private final List<NPC> npcs = new ArrayList<>();

    public NPC createNPC(EntityType type, String name) {
        NPC npc = new NPC(name);
        npcs.add(npc);
        return npc;
    }

    public void deregister(NPC npc) {
        npc.despawn();
        npcs.remove(npc);
    }

    @Override public Iterator<NPC> iterator() { return new ArrayList<>(npcs).iterator(); }

    public void stepNavigators() {
        for (NPC npc : new ArrayList<>(npcs)) npc.getNavigator().step();
    }
}
