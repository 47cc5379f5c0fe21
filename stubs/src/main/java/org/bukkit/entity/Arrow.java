// Stand-in for Bukkit's Arrow: a projectile that keeps its shooter (the host moves none).
package org.bukkit.entity;

public class Arrow extends Entity {
    private Entity shooter;

    public void setShooter(Entity shooter) { this.shooter = shooter; }
}
