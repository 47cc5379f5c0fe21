// Stand-in for Bukkit's JavaPlugin: name, data folder, logger ("[INFO] message" lines), the
// commands declared in plugin.yml, and enabling and disabling.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public class JavaPlugin implements Plugin {
    private String name;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    /** Called by the host's loader before onEnable. */
    public final void init(String name, File dataFolder) {
        this.name = name;
        this.dataFolder = dataFolder;
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            // Messages print without the plug-in-name prefix that Bukkit's plug-in logger adds,
            // and log parameters are not filled in.
            @Override public void publish(LogRecord r) { Bukkit.getServer().print("[" + r.getLevel() + "] " + r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    public void onEnable() { }
    public void onDisable() { }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return name; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }
    public final Server getServer() { return Bukkit.getServer(); }

    /** The command declared under this name in plugin.yml, or null. */
    public final PluginCommand getCommand(String name) {
        Map<String, PluginCommand> commands = Bukkit.getServer().getCommands();
        PluginCommand cmd = commands.get(name.toLowerCase());
        return cmd != null && cmd.getPlugin() == this ? cmd : null;
    }
}
