/*
 * Spawns a player-shaped Citizens NPC and drives it with Bukkit scheduler tasks. A startup poller
 * waits for the NPC's Player entity. Once it appears, the poller equips armor, starts the wander
 * and combat loops (and the look-at loop if requested), shows the entity to online players and
 * registers this object as a hit listener. The fields angryAt and angerTicksLeft are shared
 * between tasks: onHit sets them, the combat loop counts them down while chasing and striking, and
 * the wander and look-at tasks stand aside while a target is set. remove() sets dead, which also
 * makes every running task cancel itself on its next run, and then removes the NPC.
 */
package com.talrato.bot;

import com.talrato.TalraToPlugin;
import com.talrato.util.GearBuilder;

import java.util.Random;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.trait.trait.Equipment;
import net.citizensnpcs.trait.SkinTrait;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * A bot that looks like a real player: it wanders around, can look at nearby
 * players and fights back when a player hits it.
 */
public class FriendlyBot implements Listener {

    private static final double WANDER_RADIUS   = 8.0;
    /**
     * Used both as the navigator's default speed and as the chase speed in the combat loop.
     * Wandering uses its own slower value.
     */
    private static final double MOVE_SPEED       = 0.9;
    /**
     * Compared as a squared distance, 25, in startLookAt.
     */
    private static final double LOOK_AT_RANGE    = 5.0;

    // Skin textures for default look
    private static final String STEVE_TEXTURE =
            "ewogICJ0aW1lc3RhbXAiIDogMTcxNDUyNDgwMDAwMCwKICAicHJvZmlsZUlkIiA6ICI4NjY3YmE3MWI4" +
            "NWE0MDA0YWY1NGE5OTBjNGM0MDYzIiwKICAicHJvZmlsZU5hbWUiIDogInN0ZXZlIiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzFhNGFmNzE4NzNiZGQzMTc3OTdjZTkxNTIzMzI5MGU5ZTFiMjVkM2VhNjIwZGZiZDZiNWI3ODhkMzQ2YzAiCiAgICB9CiAgfQp9";
    private static final String ALEX_TEXTURE =
            "ewogICJ0aW1lc3RhbXAiIDogMTcxNDUyNDgwMDAwMCwKICAicHJvZmlsZUlkIiA6ICIzYjYwYTFmNmQ1" +
            "NjJmNTJhYWViYmYxNDM0ZjFkZTE0NzkzM2EzYWZmZTBlNzY0ZmE0OWVhMDU3NTM2NjIzY2QzIiwKICAicHJvZmlsZU5hbWUiIDogImFsZXgiLAogICJzaWduYXR1cmVSZXF1aXJlZCIgOiB0cnVlLAogICJ0ZXh0dXJlcyIgOiB7CiAgICAiU0tJTiIgOiB7CiAgICAgICJ1cmwiIDogImh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvM2I2MGExZjZkNTYyZjUyYWFlYmJmMTQzNGYxZGUxNDc5MzNhM2FmZmUwZTc2NGZhNDllYTA1NzUzNjYyM2NkMyIKICAgIH0KICB9Cn0=";

    private final TalraToPlugin plugin;
    private final String        name;
    private final BotConfig.GearTier gearTier;
    private final boolean       playerFollowing;

    /**
     * Created in spawnNPC and set back to null by destroyNPC. entity stays null until the startup
     * poller finds the Player, so every task and the listener check it first.
     */
    private NPC    npc;
    private Player entity;

    private BukkitTask wanderTask;
    private BukkitTask lookTask;
    private BukkitTask combatTask;   // attack loop
    /**
     * Set only by remove(). Each repeating task checks it and cancels itself, so remove() stops
     * them even if a cancel call is missed.
     */
    private boolean dead = false;
    private Location spawnLocation;

    private final Random random = new Random();

    // Hostility — when a player hits this bot it turns and fights back
    private Player angryAt    = null;
    private int    angerTicksLeft = 0;
    /**
     * 100 steps at 2 ticks each is 200 ticks. Every new hit resets the count to the full 100.
     */
    private static final int ANGER_DURATION = 100;  // combat loop steps (2 ticks each) before calming down

    // ── Constructor ───────────────────────────────────────────────────────────
    public FriendlyBot(TalraToPlugin plugin, String name, BotConfig.GearTier gearTier,
                       boolean playerFollowing, Location spawnLocation) {
        this.plugin          = plugin;
        this.name            = name;
        this.gearTier        = gearTier;
        this.playerFollowing = playerFollowing;
        // Stores a clone, so if the caller later changes its Location object the stored copy stays
        // the same.
        this.spawnLocation   = spawnLocation.clone();

        // Spawning does not guarantee the Player entity exists yet, so the setup that needs it is
        // left to the poller below.
        spawnNPC(spawnLocation);

        // Poll until the NPC Player entity is available.
        new BukkitRunnable() {
            int attempts = 0;
            @Override public void run() {
                // The first run is after 5 ticks and later runs are 3 ticks apart, so 60 attempts
                // span 5 + 59 × 3 = 182 ticks, about 9 seconds at 20 ticks per second.
                if (++attempts > 60) { // ~9 seconds max
                    cancel();
                    plugin.getLogger().severe("FriendlyBot " + name + " never became ready. Is Citizens installed?");
                    return;
                }
                // Returning without cancelling lets the next run retry. After remove() npc is
                // null, so the poller just uses up its attempts.
                if (npc == null || !npc.isSpawned()) return;

                // If the NPC entity is not a Player, the poller keeps retrying until attempts run
                // out.
                if (npc.getEntity() instanceof Player p) {
                    entity = p;

                    // Force gravity and vulnerability
                    entity.setInvulnerable(false);
                    entity.setGravity(true);

                    // equipBot needs entity to be set, and the loops assume it too, so all of them
                    // start only here.
                    equipBot();
                    startWander();
                    startCombatLoop();
                    if (playerFollowing) startLookAt();

                    // Tab-list name
                    entity.playerListName(Component.text(name));

                    // Make visible to all players
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        online.showPlayer(plugin, entity);
                    }

                    Bukkit.broadcastMessage(ChatColor.YELLOW + name + " joined the game");

                    // The listener is registered only once the entity is known, and the poller
                    // cancels right after, so this happens at most once per bot.
                    plugin.getServer().getPluginManager().registerEvents(FriendlyBot.this, plugin);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 5L, 3L);
    }

    // ── Hostility listener ────────────────────────────────────────────────────
    @EventHandler(priority = EventPriority.MONITOR)
    public void onHit(EntityDamageByEntityEvent event) {
        if (dead || entity == null || event.getEntity() != entity) return;
        if (!(event.getDamager() instanceof Player attacker)) return;
        // Ignores damage the bot deals to itself.
        if (attacker.getEntityId() == entity.getEntityId()) return;

        // Bot got hit — turn on the attacker
        angryAt       = attacker;
        // The latest attacker replaces any earlier target, and the anger timer restarts from the
        // full duration.
        angerTicksLeft = ANGER_DURATION;

        // Stop random wandering immediately
        if (npc != null && npc.isSpawned() && npc.getNavigator().isNavigating()) {
            npc.getNavigator().cancelNavigation();
        }
    }

    // ── Combat loop — single task drives navigation + swing ──────────────────
    private void startCombatLoop() {
        combatTask = new BukkitRunnable() {
            // Counted in loop steps and starting at 0, so the first step in range swings at once.
            int swingCooldown = 0;

            @Override public void run() {
                if (dead || entity == null || entity.isDead()) { cancel(); return; }
                if (npc == null || !npc.isSpawned()) return;

                // Tick down anger
                if (angerTicksLeft > 0) angerTicksLeft--;
                // When the countdown reaches 0 the target is cleared, which hands movement back to
                // the wander task.
                if (angerTicksLeft == 0) angryAt = null;

                // Clear stale target; an attacker in another world can't be measured or reached
                if (angryAt != null && (!angryAt.isOnline() || angryAt.isDead()
                        || !angryAt.getWorld().equals(entity.getWorld()))) {
                    angryAt       = null;
                    angerTicksLeft = 0;
                }

                // No target — the wander task handles idle movement
                if (angryAt == null) return;

                // Squared distance, so the thresholds below, 4, 36 and 9, mean 2, 6 and 3 blocks.
                double dist = entity.getLocation().distanceSquared(angryAt.getLocation());

                // Navigate close, then stop — don't push the attacker away
                if (dist > 4.0) {  // > 2 blocks away — close in
                    // Local parameters apply to this chase only and override the defaults set in
                    // spawnNPC.
                    npc.getNavigator().getLocalParameters()
                            .speedModifier((float) MOVE_SPEED)
                            .avoidWater(true)
                            .range(64);
                    // The navigator only follows the attacker here. Damage is dealt manually
                    // further down.
                    npc.getNavigator().setTarget(angryAt, false);
                } else {
                    // Within 2 blocks the bot stops walking, so it does not push into the
                    // attacker.
                    npc.getNavigator().cancelNavigation();
                }

                // Face the attacker when within 6 blocks
                if (dist < 36) {
                    Vector dir = angryAt.getEyeLocation().toVector()
                            .subtract(entity.getEyeLocation().toVector()).normalize();
                    // Converts the unit direction to Minecraft yaw and pitch. A target straight
                    // along +Z gives yaw 0, along +X gives yaw −90, and directly above gives pitch
                    // −90. The clamp keeps asin inside its domain when rounding pushes y just past
                    // ±1.
                    float yaw   = (float) Math.toDegrees(Math.atan2(-dir.getX(), dir.getZ()));
                    float pitch = (float) Math.toDegrees(-Math.asin(
                            Math.max(-1, Math.min(1, dir.getY()))));
                    entity.setRotation(yaw, pitch);
                }

                // Swing when within 3 blocks
                swingCooldown--;
                if (swingCooldown <= 0 && dist < 9) {
                    // 10 steps at 2 ticks each is 20 ticks between hits.
                    swingCooldown = 10;  // ~1 s between attacks
                    entity.swingMainHand();
                    // Deal real damage based on gear
                    float dmg = (gearTier == null || gearTier == BotConfig.GearTier.NAKED) ? 1f : 3f;
                    // Passing the bot as the source makes the damage count as a hit from it.
                    angryAt.damage(dmg, entity);
                }
            }
        }.runTaskTimer(plugin, 2L, 2L);
    }

    // ── Spawn ─────────────────────────────────────────────────────────────────
    private void spawnNPC(Location loc) {
        // The given name becomes the NPC's display name and is also used for the skin below.
        npc = CitizensAPI.getNPCRegistry().createNPC(EntityType.PLAYER, name);

        // Unprotected so players can damage it (for angering)
        npc.setProtected(false);

        npc.data().set(NPC.Metadata.NAMEPLATE_VISIBLE, true);
        npc.data().set(NPC.Metadata.COLLIDABLE, true);
        npc.data().set(NPC.Metadata.USE_MINECRAFT_AI, false);  // we control all movement

        // Apply a random default skin
        SkinTrait skin = npc.getOrAddTrait(SkinTrait.class);
        // Each bot gets one of the two built-in textures, chosen by a coin flip.
        skin.setSkinPersistent(name, "", random.nextBoolean() ? STEVE_TEXTURE : ALEX_TEXTURE);

        // Navigator settings
        npc.getNavigator().getDefaultParameters()
                .speedModifier((float) MOVE_SPEED)
                .avoidWater(true)
                .stuckAction(null)
                .useNewPathfinder(true)
                .distanceMargin(0.5)
                .range(32f);   // 32 block pathfind range

        // Spawned after the metadata and skin are set, so the entity appears already configured.
        npc.spawn(loc);
    }

    // ── Equip ─────────────────────────────────────────────────────────────────
    private void equipBot() {
        // A bot with no tier or a NAKED tier keeps empty armor slots.
        if (entity == null || gearTier == null || gearTier == BotConfig.GearTier.NAKED) return;

        // The enchant tier is always BROKE here, whatever the gear tier. The array is read in the
        // order helmet, chestplate, leggings, boots.
        ItemStack[] armor = GearBuilder.buildArmor(gearTier, BotConfig.EnchantTier.BROKE);
        Equipment trait = npc.getOrAddTrait(Equipment.class);
        trait.set(Equipment.EquipmentSlot.HELMET,     armor[0]);
        trait.set(Equipment.EquipmentSlot.CHESTPLATE, armor[1]);
        trait.set(Equipment.EquipmentSlot.LEGGINGS,   armor[2]);
        trait.set(Equipment.EquipmentSlot.BOOTS,      armor[3]);
    }

    // ── Wander ────────────────────────────────────────────────────────────────
    private void startWander() {
        // The random period, from 20 to 59 ticks, is drawn once when the task starts, so each bot
        // keeps its own fixed rhythm.
        wanderTask = new BukkitRunnable() {
            @Override public void run() {
                if (dead || entity == null || entity.isDead()) { cancel(); return; }
                if (npc == null || !npc.isSpawned()) return;
                if (angryAt != null) return;  // combat loop owns navigation while angry
                // With 1 chance in 4 the bot stops and stands still for this step.
                if (random.nextInt(4) == 0) {
                    // 25% chance: stand still
                    npc.getNavigator().cancelNavigation();
                    return;
                }

                // Pick a random destination 1–5 blocks away and walk there
                double angle = random.nextDouble() * 2 * Math.PI;
                // Distance falls between 1 and just under 5 blocks. For example, angle 0 and
                // distance 3 gives dx 3 and dz 0.
                double dist  = 1 + random.nextDouble() * 4.0;
                double dx = Math.cos(angle) * dist;
                double dz = Math.sin(angle) * dist;

                // The height is unchanged, so the target is at the bot's current y. The clone
                // keeps the entity's own location unchanged.
                Location dest = entity.getLocation().clone().add(dx, 0, dz);

                // Don't wander into water
                if (dest.getBlock().getType() == Material.WATER) return;

                // Wander speed is about half the chase speed, and the tighter margin stops the bot
                // nearer the chosen point.
                npc.getNavigator().getLocalParameters()
                        .speedModifier(0.495f)
                        .avoidWater(true)
                        .distanceMargin(0.4)
                        .range(32f);
                npc.getNavigator().setTarget(dest);
            }
        }.runTaskTimer(plugin, 20L, 20L + random.nextInt(40));
    }

    // ── Look at nearby player ─────────────────────────────────────────────────
    private void startLookAt() {
        // Runs every 3 ticks, starting after 1 tick.
        lookTask = new BukkitRunnable() {
            @Override public void run() {
                if (dead || entity == null || entity.isDead()) { cancel(); return; }
                if (angryAt != null) return;  // in combat — don't interfere
                Player nearest = null;
                // Starting at 25 means only players strictly closer than 5 blocks can be picked.
                double nearestDist = LOOK_AT_RANGE * LOOK_AT_RANGE;  // within 5 blocks

                for (Player p : entity.getWorld().getPlayers()) {
                    if (!p.isOnline() || p.isDead()) continue;
                    if (p.getGameMode() == GameMode.SPECTATOR) continue;
                    // The bot's own entity is in the world's player list, so it is skipped here.
                    if (p.getEntityId() == entity.getEntityId()) continue;
                    double d = entity.getLocation().distanceSquared(p.getLocation());
                    if (d < nearestDist) { nearestDist = d; nearest = p; }
                }

                if (nearest != null) {
                    // Stop wandering and face them
                    if (npc.getNavigator().isNavigating()) {
                        npc.getNavigator().cancelNavigation();
                    }

                    // Compute direction to player and rotate
                    Vector dir = nearest.getEyeLocation().toVector()
                        .subtract(entity.getEyeLocation().toVector()).normalize();

                    float yaw   = (float) Math.toDegrees(Math.atan2(-dir.getX(), dir.getZ()));
                    float pitch = (float) Math.toDegrees(-Math.asin(
                        Math.max(-1, Math.min(1, dir.getY()))));

                    entity.setRotation(yaw, pitch);
                }
            }
        }.runTaskTimer(plugin, 1L, 3L);
    }

    // ── Remove ────────────────────────────────────────────────────────────────
    public void remove() {
        // Set first, so any task that runs during or after removal sees dead and cancels itself.
        dead = true;
        HandlerList.unregisterAll(this);   // stop listening for hits
        if (wanderTask != null) wanderTask.cancel();
        if (lookTask   != null) lookTask.cancel();
        if (combatTask != null) combatTask.cancel();

        // entity is null if startup never finished, in which case no leave message is sent.
        if (entity != null) {
            // Hide from players and broadcast fake leave message before cleanup
            for (Player online : Bukkit.getOnlinePlayers()) {
                online.hidePlayer(plugin, entity);
            }
            Bukkit.broadcastMessage(ChatColor.YELLOW + name + " left the game");
        }

        destroyNPC();
    }

    private void destroyNPC() {
        // A second call returns here because npc was set to null below.
        if (npc == null) return;
        if (npc.isSpawned()) npc.despawn();
        CitizensAPI.getNPCRegistry().deregister(npc);
        npc = null;
    }

    // ── Getters ───────────────────────────────────────────────────────────────
    public String  getName()             { return name; }
    /**
     * False before startup finishes, after remove(), and while the entity is dead.
     */
    public boolean isAlive()            { return !dead && entity != null && !entity.isDead(); }
    public Player  getEntity()          { return entity; }
    public boolean isPlayerFollowing()  { return playerFollowing; }
    /**
     * Returns null after remove().
     */
    public NPC     getNPC()             { return npc; }
}
