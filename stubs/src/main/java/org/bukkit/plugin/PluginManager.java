// Stand-in for Bukkit's PluginManager: plug-ins by name, listener registration (the @EventHandler
// methods), event dispatch in EventPriority order, and disabling.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, int priority) { }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name); }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, so a non-public @EventHandler method is never
        // registered; Bukkit also scans the listener's declared methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            // The annotation's ignoreCancelled flag is not read, so cancelled events still reach
            // such a handler, unlike Bukkit, which skips it.
            handlers.add(new Handler(plugin, listener, m, h.priority().ordinal()));
        }
    }

    public void unregisterEvents(Listener listener) { handlers.removeIf(h -> h.listener == listener); }

    public void callEvent(Event event) {
        List<Handler> due = new ArrayList<>();
        for (Handler h : handlers) if (h.method.getParameterTypes()[0].isInstance(event)) due.add(h);
        due.sort(Comparator.comparingInt(Handler::priority));
        for (Handler h : due) {
            if (!handlers.contains(h)) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                Bukkit.getServer().print("[SEVERE] Could not pass " + event.getClass().getSimpleName() + " to "
                        + h.plugin.getName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Calls onDisable, cancels the plug-in's tasks and drops its listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        if (plugin instanceof JavaPlugin jp) jp.setEnabled(false);
        Bukkit.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
    }
}
