package com.talrato;

import org.bukkit.Sound;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class PlayerDeathListener implements Listener {

    /**
     * MONITOR runs after other handlers. This one only plays a sound and leaves the event
     * unchanged.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // This plays for every player death while ServerSettings' death sounds are on.
        if (ServerSettings.get().isDeathSounds()) event.getEntity().getWorld().playSound(
                event.getEntity().getLocation(),
                Sound.ENTITY_WITHER_DEATH, 1.0f, 1.0f);
    }
}
