// Stand-in for Bukkit's Player, real or a Citizens NPC player: health 20 of 20, game mode,
// inventory, potion effects, eye height 1.62, list name, boss bars and permissions. Damage fires
// the damage events, and health 0 fires the death event, drops the items and broadcasts the
// death message.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends Entity implements CommandSender {
    private final String name;
    private boolean online;
    private boolean op;
    private double health = 20;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Set<Player> hidden = new HashSet<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private Component listName;

    public Player(String name) { this.name = name; }

    @Override public String getName() { return name; }
    /** True for a real player who joined; false for an NPC player, which has no connection. */
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public void setOp(boolean op) { this.op = op; }

    @Override public boolean hasPermission(String permission) {
        return op || Bukkit.getServer().isDefaultPermission(permission);
    }

    @Override public void sendMessage(String message) { Bukkit.getServer().print("[to " + name + "] " + message); }

    public void playSound(Location loc, Sound sound, float volume, float pitch) {
        Bukkit.getServer().print("[sound to " + name + "] " + sound.name());
    }

    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public PlayerInventory getInventory() { return inventory; }
    public EntityEquipment getEquipment() { return inventory; }
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    /**
     * Does nothing, where Bukkit plays the arm swing animation.
     */
    public void swingMainHand() { }
    /**
     * Always false, where Bukkit reports a raised shield.
     */
    public boolean isBlocking() { return false; }

    public double getHealth() { return health; }
    /**
     * Clamps to 0 to 20, where Bukkit throws IllegalArgumentException for health outside 0 to the
     * maximum.
     */
    public void setHealth(double health) { this.health = Math.max(0, Math.min(getMaxHealth(), health)); }
    /**
     * Fixed at 20, where Bukkit reads the max-health attribute.
     */
    public double getMaxHealth() { return 20; }
    @Override public boolean isDead() { return health <= 0 || super.isDead(); }

    public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    public void playerListName(Component name) { listName = name; }
    public Component playerListName() { return listName; }
    public void showPlayer(Plugin plugin, Player player) { hidden.remove(player); }
    public void hidePlayer(Plugin plugin, Player player) { hidden.add(player); }

    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
        Bukkit.getServer().print("[bossbar to " + name + "] shown: " + Server.plain(bar.name()));
    }

    public void hideBossBar(BossBar bar) {
        bossBars.remove(bar);
        Bukkit.getServer().print("[bossbar to " + name + "] hidden");
    }

    public List<BossBar> getBossBars() { return new ArrayList<>(bossBars); }

    public void damage(double amount) { damage(amount, null); }

    /**
     * Ignores game mode and the invulnerable flag, both of which Bukkit checks before damage
     * applies.
     */
    public void damage(double amount, Entity source) {
        if (isDead()) return;
        EntityDamageEvent event = source != null
                ? new EntityDamageByEntityEvent(source, this, amount) : new EntityDamageEvent(this, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        setHealth(health - event.getFinalDamage());
        if (health <= 0) die(source);
    }

    private void die(Entity killer) {
        List<ItemStack> drops = inventory.nonEmptyItems();
        String message = name + (killer instanceof Player k ? " was slain by " + k.getName() : " died");
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, message);
        Bukkit.getPluginManager().callEvent(event);
        inventory.clear();
        for (ItemStack drop : event.getDrops()) getWorld().dropItemNaturally(getLocation(), drop);
        if (event.getDeathMessage() != null) Bukkit.broadcastMessage(event.getDeathMessage());
    }

    @Override public String describe() {
        StringBuilder sb = new StringBuilder(online ? "Player " : "NPC ").append(name).append(" at ").append(getLocation())
                .append(String.format(" yaw %.0f health %.1f/20 %s", getLocation().getYaw(), health, gameMode));
        if (isDead()) sb.append(" DEAD");
        if (listName != null) sb.append(" list=").append(Server.plain(listName));
        sb.append(inventory.describe());
        for (PotionEffect e : effects.values()) sb.append(" effect=").append(e.getType().getName()).append(' ').append(e.getAmplifier() + 1);
        for (BossBar bar : bossBars) sb.append(" bossbar=\"").append(Server.plain(bar.name())).append('"');
        return sb.toString();
    }
}
