// Stand-in for Bukkit's ThrownExpBottle: an entity with no behaviour of its own in the host.
package org.bukkit.entity;

public class ThrownExpBottle extends Entity {
}
