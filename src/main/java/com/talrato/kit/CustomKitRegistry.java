/*
 * Keeps custom kits in an insertion-ordered map keyed by lowercased name and mirrors changes to
 * custom_kits.yml in the plugin data folder. The constructor loads the file once, and each save or
 * delete afterwards rewrites the whole file from the map. Writing and reading both use a space as
 * the YAML path separator, so each kit's original-case name is one key under "kits", with one
 * child key per non-empty slot. Load and save errors are logged, not thrown.
 */
package com.talrato.kit;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stores named custom kits and persists them to custom_kits.yml.
 */
public class CustomKitRegistry {

    /**
     * Splits the YAML paths instead of a dot, so a kit name such as "tank.v2" stays one key. A kit
     * name is one command argument, so it never holds a space.
     */
    private static final char PATH_SEPARATOR = ' ';

    private final JavaPlugin plugin;
    private final File       file;
    private final Map<String, CustomKit> kits = new LinkedHashMap<>();

    public CustomKitRegistry(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file   = new File(plugin.getDataFolder(), "custom_kits.yml");
        plugin.getDataFolder().mkdirs();
        load();
    }

    // ── CRUD ─────────────────────────────────────────────────────────────

    public void save(CustomKit kit) {
        // Lowercasing the key means saving "Tank" replaces an existing "tank", while the kit keeps
        // its own casing, which persist writes as the YAML key.
        kits.put(kit.getName().toLowerCase(), kit);
        persist();
    }

    public boolean delete(String name) {
        // Deleting an unknown name returns false and skips the file rewrite.
        boolean removed = kits.remove(name.toLowerCase()) != null;
        if (removed) persist();
        return removed;
    }

    public CustomKit get(String name) {
        return kits.get(name.toLowerCase());
    }

    public boolean exists(String name) {
        return kits.containsKey(name.toLowerCase());
    }

    public Set<String> getKitNames() {
        // A read-only view of the live key set: later saves and deletes show through it, and the
        // names are lowercased, not the kits' own casing.
        return Collections.unmodifiableSet(kits.keySet());
    }

    // ── Persistence ───────────────────────────────────────────────────────

    private void persist() {
        // A fresh configuration is built on every call, so a deleted kit drops out of the file
        // instead of lingering from an earlier write.
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.options().pathSeparator(PATH_SEPARATOR);

        for (CustomKit kit : kits.values()) {
            // For a kit named "tank.v2" this gives "kits tank.v2", and its weapon goes to "kits
            // tank.v2 weapon".
            String base = "kits" + PATH_SEPARATOR + kit.getName();
            saveSlot(cfg, base, "weapon",     kit.getWeapon());
            saveSlot(cfg, base, "food",       kit.getFood());
            saveSlot(cfg, base, "offhand",    kit.getOffhand());
            saveSlot(cfg, base, "helmet",     kit.getHelmet());
            saveSlot(cfg, base, "chestplate", kit.getChestplate());
            saveSlot(cfg, base, "leggings",   kit.getLeggings());
            saveSlot(cfg, base, "boots",      kit.getBoots());
        }

        try {
            cfg.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("[TalraTo] Failed to save custom_kits.yml: " + e.getMessage());
        }
    }

    private void saveSlot(YamlConfiguration cfg, String base, String slot, ItemStack item) {
        // Empty slots are left out of the file; loadSlot reads a missing key back as null.
        if (item == null) return;
        cfg.set(base + PATH_SEPARATOR + slot, item);
    }

    private void load() {
        if (!file.exists()) return;
        YamlConfiguration cfg = new YamlConfiguration();
        // Must match the separator used in persist, or a dotted name such as "tank.v2" would be
        // read back as nested sections.
        cfg.options().pathSeparator(PATH_SEPARATOR);
        try {
            cfg.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().severe("[TalraTo] Failed to load custom_kits.yml: " + e.getMessage());
            return;
        }
        ConfigurationSection kitsSection = cfg.getConfigurationSection("kits");
        if (kitsSection == null) return;

        // Only the direct children of "kits" are listed, one per kit, not their slot keys.
        for (String kitName : kitsSection.getKeys(false)) {
            ConfigurationSection kitSection = kitsSection.getConfigurationSection(kitName);
            if (kitSection == null) continue;

            ItemStack weapon     = loadSlot(kitSection, "weapon");
            ItemStack food       = loadSlot(kitSection, "food");
            ItemStack offhand    = loadSlot(kitSection, "offhand");
            ItemStack helmet     = loadSlot(kitSection, "helmet");
            ItemStack chestplate = loadSlot(kitSection, "chestplate");
            ItemStack leggings   = loadSlot(kitSection, "leggings");
            ItemStack boots      = loadSlot(kitSection, "boots");

            // If a hand-edited file holds names differing only in case, the one read later
            // replaces the earlier.
            kits.put(kitName.toLowerCase(),
                    new CustomKit(kitName, weapon, food, offhand, helmet, chestplate, leggings, boots));
        }

        plugin.getLogger().info("[TalraTo] Loaded " + kits.size() + " custom kit(s).");
    }

    private ItemStack loadSlot(ConfigurationSection section, String key) {
        // A missing slot returns null quietly; only an unreadable item is logged, and its kit
        // still loads with that slot empty.
        if (!section.contains(key)) return null;
        try {
            return section.getItemStack(key);
        } catch (Exception e) {
            plugin.getLogger().warning("[TalraTo] Failed to load kit slot '" + key + "': " + e.getMessage());
            return null;
        }
    }
}
