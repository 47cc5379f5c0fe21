// Stand-in for Bukkit's Color: an RGB value.
package org.bukkit;

public final class Color {
    public static final Color RED = new Color(0xFF0000);
    public static final Color ORANGE = new Color(0xFFA500);

    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    /**
     * Takes any int, where Bukkit rejects bits above 0xFFFFFF.
     */
    public static Color fromRGB(int rgb) { return new Color(rgb); }
    public int asRGB() { return rgb; }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
}
