// Stand-in for Bukkit's CommandSender: whoever runs a command (a player, a command block, the console).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String permission);
}
