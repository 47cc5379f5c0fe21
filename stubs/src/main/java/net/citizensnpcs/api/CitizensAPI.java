// Stand-in for the Citizens plug-in's CitizensAPI: the NPC registry of the running host.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

public final class CitizensAPI {
    private static NPCRegistry registry = new NPCRegistry();

    private CitizensAPI() { }

    public static NPCRegistry getNPCRegistry() { return registry; }
    /** The host sets a new registry when it starts. */
    public static void setNPCRegistry(NPCRegistry r) { registry = r; }
}
