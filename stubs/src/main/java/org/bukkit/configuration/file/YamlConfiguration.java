// Stand-in for Bukkit's YamlConfiguration: SnakeYAML reads and writes the file; an ItemStack is
// written as its serialized map, marked with "==".
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationOptions;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {
    private static final String ITEM_MARK = "==";

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Parent folders are not created first as Bukkit's save does, so a missing folder throws.
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(toPlain(this), w);
        }
    }

    public ConfigurationOptions options() { return options; }

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(r);
            if (root instanceof Map<?, ?> map) fill(this, map);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration cfg = new YamlConfiguration();
        try {
            cfg.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // Throws on a missing or unreadable file or bad YAML, unlike Bukkit, which logs and
            // returns the configuration empty.
            throw new IllegalStateException("cannot read " + file, e);
        }
        return cfg;
    }

    private static Map<String, Object> toPlain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object v = section.get(key);
            if (v instanceof ConfigurationSection s) v = toPlain(s);
            else if (v instanceof ItemStack stack) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put(ITEM_MARK, "ItemStack");
                m.putAll(stack.serialize());
                v = m;
            }
            out.put(key, v);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = String.valueOf(e.getKey());
            // Any map holding the mark becomes an ItemStack whatever its value, where Bukkit picks
            // the class the value names.
            if (e.getValue() instanceof Map<?, ?> m && m.containsKey(ITEM_MARK)) {
                section.set(key, ItemStack.deserialize((Map<String, Object>) m));
            } else if (e.getValue() instanceof Map<?, ?> m) {
                fill(section.createSection(key), m);
            } else {
                section.set(key, e.getValue());
            }
        }
    }
}
