package com.talrato.team;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Persists a set of "bot teams" to bot_teams.yml inside the plugin data folder.
 * All lookups are case-insensitive but stored as lowercase.
 */
public class BotTeamRegistry {

    private final JavaPlugin plugin;
    private final File file;
    /**
     * Insertion order is kept, so names are saved in the order they were added.
     */
    private final Set<String> teams = new LinkedHashSet<>();

    public BotTeamRegistry(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file   = new File(plugin.getDataFolder(), "bot_teams.yml");
        plugin.getDataFolder().mkdirs();
        load();
    }

    /**
     * Register a new team name.
     * @return true if the team was added; false if it already existed.
     */
    public boolean create(String name) {
        // Names are stored lowercase, so "Red" and "red" are one team. A null name throws.
        boolean added = teams.add(name.toLowerCase());
        // The file is written only when the set changed. A failed save is only logged, so the
        // in-memory change stands and true is still returned.
        if (added) persist();
        return added;
    }

    /**
     * Remove a team name.
     * @return true if the team existed and was removed; false if it wasn't found.
     */
    public boolean delete(String name) {
        boolean removed = teams.remove(name.toLowerCase());
        if (removed) persist();
        return removed;
    }

    public boolean exists(String name) {
        return teams.contains(name.toLowerCase());
    }

    public Set<String> getTeamNames() {
        return Collections.unmodifiableSet(teams);
    }

    private void persist() {
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.set("teams", new ArrayList<>(teams));
        try {
            cfg.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("[TalraTo] Failed to save bot_teams.yml: " + e.getMessage());
        }
    }

    private void load() {
        // A missing file leaves the registry empty. The file is first written on the next change.
        if (!file.exists()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        List<String> saved = cfg.getStringList("teams");
        for (String t : saved) {
            // Blank entries are dropped, and entries differing only by case collapse into one
            // name.
            if (t != null && !t.isBlank()) teams.add(t.toLowerCase());
        }
        if (!teams.isEmpty()) {
            plugin.getLogger().info("[TalraTo] Loaded " + teams.size() + " bot team(s).");
        }
    }
}
