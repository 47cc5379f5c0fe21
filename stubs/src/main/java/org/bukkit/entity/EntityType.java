// Stand-in for Bukkit's EntityType: the kind of entity a Citizens NPC is.
package org.bukkit.entity;

public enum EntityType { PLAYER }
