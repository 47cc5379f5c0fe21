// Stand-in for Bukkit's Sound: the sounds the plug-in plays (the host prints them).
package org.bukkit;

public enum Sound {
    BLOCK_BEACON_AMBIENT, BLOCK_NOTE_BLOCK_PLING, ENTITY_EXPERIENCE_BOTTLE_THROW, ENTITY_ITEM_BREAK,
    ENTITY_WITHER_DEATH, ITEM_ARMOR_EQUIP_GENERIC, ITEM_TOTEM_USE, UI_TOAST_CHALLENGE_COMPLETE
}
