// Stand-in for Bukkit's Wither: an entity with no behaviour of its own in the host.
package org.bukkit.entity;

public class Wither extends Entity {
}
