// Stand-in for Bukkit's ConfigurationSection: a tree of values under paths split on the options'
// path separator, a dot unless set.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();
    protected final ConfigurationOptions options;

    public ConfigurationSection() { this(new ConfigurationOptions()); }

    protected ConfigurationSection(ConfigurationOptions options) { this.options = options; }

    public void set(String path, Object value) {
        int dot = path.indexOf(options.pathSeparator());
        // A null value is stored under the key, which getKeys still lists, unlike Bukkit, which
        // removes the key.
        if (dot < 0) { values.put(path, value); return; }
        Object child = values.get(path.substring(0, dot));
        if (!(child instanceof ConfigurationSection)) values.put(path.substring(0, dot), child = new ConfigurationSection(options));
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection(options);
        set(path, section);
        return section;
    }

    public Object get(String path) {
        int dot = path.indexOf(options.pathSeparator());
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection s ? s.get(path.substring(dot + 1)) : null;
    }

    public boolean contains(String path) { return get(path) != null; }
    /**
     * The deep flag is ignored: only this section's own keys come back, never nested paths.
     */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(values.keySet()); }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }
    public ItemStack getItemStack(String path) { return get(path) instanceof ItemStack s ? s : null; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object o : list) if (o != null) out.add(o.toString());
        return out;
    }
}
