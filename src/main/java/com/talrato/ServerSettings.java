package com.talrato;

/**
 * Global, ephemeral server-wide bot settings.
 * Values are in-memory only and reset when the server stops.
 */
public class ServerSettings {

    private static final ServerSettings INSTANCE = new ServerSettings();

    public static ServerSettings get() {
        return INSTANCE;
    }

    private int botLimit = 150;
    private boolean deathSounds = true;
    private boolean deathMessages = true;

    private ServerSettings() {
    }

    public int getBotLimit() {
        return botLimit;
    }

    public boolean isDeathSounds() {
        return deathSounds;
    }

    public boolean isDeathMessages() {
        return deathMessages;
    }

    /**
     * Examples: 0 becomes 1, 1000 becomes 500, and the default is 150.
     */
    public void setBotLimit(int limit) {
        // Clamp to sane bounds
        this.botLimit = Math.max(1, Math.min(500, limit));
    }

    public void setDeathSounds(boolean enabled) {
        this.deathSounds = enabled;
    }

    public void setDeathMessages(boolean enabled) {
        this.deathMessages = enabled;
    }
}
