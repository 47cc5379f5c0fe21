// Stand-in for Citizens' StuckAction.
package net.citizensnpcs.api.ai;

public interface StuckAction {
}
