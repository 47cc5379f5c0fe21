// Stand-in for Citizens' NavigatorParameters: fluent settings, of which the host's straight-line
// navigation reads the speed modifier and the distance margin.
package net.citizensnpcs.api.ai;

public class NavigatorParameters implements Cloneable {
    private float speedModifier = 1f;
    private double distanceMargin = 1;

    public NavigatorParameters speedModifier(float speed) { speedModifier = speed; return this; }
    public NavigatorParameters distanceMargin(double margin) { distanceMargin = margin; return this; }
    /**
     * avoidWater, stuckAction, useNewPathfinder, range, updatePathRate and stationaryTicks ignore
     * their argument here, unlike Citizens, which stores each setting.
     */
    public NavigatorParameters avoidWater(boolean avoid) { return this; }
    public NavigatorParameters stuckAction(StuckAction action) { return this; }
    public NavigatorParameters useNewPathfinder(boolean use) { return this; }
    public NavigatorParameters range(float range) { return this; }
    public NavigatorParameters updatePathRate(int rate) { return this; }
    public NavigatorParameters stationaryTicks(int ticks) { return this; }

    public float speedModifier() { return speedModifier; }
    public double distanceMargin() { return distanceMargin; }

    @Override public NavigatorParameters clone() {
        try { return (NavigatorParameters) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
}
