// Stand-in for Citizens' Navigator: while navigating, the NPC moves straight toward its target by
// 0.2 x speedModifier blocks a tick, and stops within the distance margin of a location or 1.5
// blocks of an entity.
package net.citizensnpcs.api.ai;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

public class Navigator {
    private final NPC npc;
    private final NavigatorParameters defaults = new NavigatorParameters();
    private NavigatorParameters local;
    private Location targetLocation;
    private Entity targetEntity;

    public Navigator(NPC npc) { this.npc = npc; }

    public NavigatorParameters getDefaultParameters() { return defaults; }
    public NavigatorParameters getLocalParameters() {
        if (local == null) local = defaults.clone();
        return local;
    }
    public boolean isNavigating() { return targetLocation != null || targetEntity != null; }

    public void setTarget(Location loc) { targetLocation = loc.clone(); targetEntity = null; }
    /**
     * The aggressive flag is ignored in this stub, so the NPC only walks toward the entity; in
     * Citizens, true makes the NPC attack the target once close enough.
     */
    public void setTarget(Entity entity, boolean aggressive) { targetEntity = entity; targetLocation = null; }

    public void cancelNavigation() {
        targetLocation = null;
        targetEntity = null;
        local = null;
    }

    /** One tick of movement. */
    public void step() {
        Entity self = npc.getEntity();
        if (!isNavigating() || self == null || self.isDead()) return;
        if (targetEntity != null && (targetEntity.isDead() || targetEntity.getWorld() != self.getWorld())) {
            cancelNavigation();
            return;
        }
        Location here = self.getLocation();
        Location dest = targetEntity != null ? targetEntity.getLocation() : targetLocation;
        NavigatorParameters params = getLocalParameters();
        double stop = targetEntity != null ? 1.5 : params.distanceMargin();
        Vector toward = dest.toVector().subtract(here.toVector());
        double dist = toward.length();
        if (dist <= stop) { cancelNavigation(); return; }
        double stepLen = Math.min(0.2 * params.speedModifier(), dist - stop);
        here.add(toward.multiply(stepLen / dist));
        self.teleport(here);
    }
}
