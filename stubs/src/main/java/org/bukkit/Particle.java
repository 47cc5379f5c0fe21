// Stand-in for Bukkit's Particle: the particles the plug-in spawns (the host draws none).
package org.bukkit;

public enum Particle { END_ROD, GUST, TOTEM_OF_UNDYING }
