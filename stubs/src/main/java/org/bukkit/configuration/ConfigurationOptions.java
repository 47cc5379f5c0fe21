// Stand-in for Bukkit's ConfigurationOptions: the character that splits a path into sections.
package org.bukkit.configuration;

public class ConfigurationOptions {
    private char pathSeparator = '.';

    public char pathSeparator() { return pathSeparator; }

    public ConfigurationOptions pathSeparator(char value) {
        pathSeparator = value;
        return this;
    }
}
