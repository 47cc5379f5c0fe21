// Stand-in for Citizens' Trait: a part of an NPC.
package net.citizensnpcs.api.trait;

import net.citizensnpcs.api.npc.NPC;

public abstract class Trait {
    private NPC npc;

    public void linkToNPC(NPC npc) { this.npc = npc; }
    public NPC getNPC() { return npc; }
    /** Called when the NPC spawns. */
    public void onSpawn() { }
}
