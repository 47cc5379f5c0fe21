// Stand-in for Bukkit's Chunk: the host's one world is always loaded.
package org.bukkit;

public class Chunk {
    public boolean load(boolean generate) { return true; }
}
