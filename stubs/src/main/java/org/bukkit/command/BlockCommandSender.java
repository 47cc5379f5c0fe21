// Stand-in for Bukkit's BlockCommandSender: a command block.
package org.bukkit.command;

import org.bukkit.block.Block;

public interface BlockCommandSender extends CommandSender {
    Block getBlock();
}
