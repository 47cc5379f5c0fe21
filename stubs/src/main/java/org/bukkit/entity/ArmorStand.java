// Stand-in for Bukkit's ArmorStand: the floating name tag of a PvP bot.
package org.bukkit.entity;

public class ArmorStand extends Entity {
    public void setVisible(boolean visible) { }
    public void setSmall(boolean small) { }
    public void setCanPickupItems(boolean pickup) { }
    public void setMarker(boolean marker) { }
}
