/*
 * Runs one Citizens player NPC as a melee PvP opponent. The constructor spawns the NPC and a
 * floating name stand. It then polls until the live entity exists, equips gear, applies potion
 * effects and starts a repeating AI task, plus optional mace and minecart loops. Each AI update,
 * every 2 server ticks, walks a fixed priority chain: totem freeze, eating, eat-to-heal, wander
 * without a target, low-health retreat, random back-off, water escape, mending retreat, and
 * finally the skill-specific approach, strafe and attack routine. The class also handles damage
 * and death events for its own entity, for totem saves, armour wear, mace launches and drops.
 * Instance timers and flags are shared between the AI task and many delayed one-shot tasks on the
 * main thread, while a static map shares knockback cooldowns across all bots.
 */
package com.talrato.bot;

import com.talrato.TalraToPlugin;
import com.talrato.util.GearBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.minecart.ExplosiveMinecart;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class PvPBot implements Listener {

    /**
     * Selects how attackTarget lands a swing. CRIT hops and hits 4 ticks later for 1.5x base
     * damage. SPRINT lunges and hits 2 ticks later for 1.2x. SWEEP hits at once for base damage
     * and brakes the bot's own horizontal speed to 20%.
     */
    private enum HitType { CRIT, SPRINT, SWEEP }

    /**
     * Recorded motion state. setAnimState resets armSwingTimer only when the state actually
     * changes, and updateBlockState drops BLOCKING back to IDLE once the block ends.
     */
    private enum AnimState { IDLE, WALKING, ATTACKING, EATING, BLOCKING }

    // --- Combat constants ---
    private static final double ATTACK_RANGE        = 2.9;
    private static final double NAV_STOP_RANGE      = 2.5;
    /**
     * Thresholds are in hearts, because the AI loop halves entity health before comparing. So 3.0
     * means 6 HP or less starts eating, 4.0 means 8 HP starts running away, and 5.0 means 10 HP
     * arms the random back-off.
     */
    private static final double LOW_HEALTH_HEARTS   = 4.0;
    private static final double EAT_HEALTH_THRESHOLD = 3.0;
    private static final double BACK_OFF_HEALTH_HEARTS = 5.0;

    /**
     * Ticks between putting food in the main hand and the delayed heal and weapon restore in
     * startEating. Meanwhile the AI loop only animates and retreats.
     */
    private static final long EAT_DURATION_TICKS    = 30L;
    private static final double MOVE_SPEED          = 1.0;
    private static final double MOVE_SPEED_SPRINT   = 1.2;
    /**
     * Vertical velocity given at the start of a CRIT, so the hit that lands 4 ticks later happens
     * mid-hop.
     */
    private static final double JUMP_VELOCITY       = 0.42;

    // Attack cooldowns (ticks)
    private static final long NOOB_ATTACK_COOLDOWN    = 20L; // 1.0s sword
    /**
     * Cooldowns are compared with server ticks but only checked on AI updates, which come every 2
     * ticks, so an odd value rounds up. 11 means a swing every 12 ticks, while 20 and 10 are
     * exact.
     */
    private static final long AVERAGE_ATTACK_COOLDOWN = 11L; // ~1.8 attacks/sec
    private static final long PRO_ATTACK_COOLDOWN     = 10L;
    private static final long INSANE_ATTACK_COOLDOWN  = 10L;
    /**
     * After disableShield lands its axe hit, insaneBehavior ignores the target's shield for this
     * many ticks and attacks normally.
     */
    private static final long SHIELD_DISABLE_TICKS    = 10L;

    /**
     * Both the initial delay and the period of the mace and minecart loops. 300 ticks is 15
     * seconds at 20 ticks per second, and each run rolls a 55% chance.
     */
    private static final long CARTER_CHECK_TICKS = 300L; // 15s loop for mace+carter

    // --- Fields ---
    private final TalraToPlugin plugin;
    private final BotConfig config;
    private NPC npc;
    /**
     * Live player entity of the NPC. It stays null until the constructor's polling task sees the
     * spawned entity, which is why nearly every method starts with a null check.
     */
    private Player entity;
    /**
     * Invisible marker stand that carries the visible name, since the NPC's own nameplate is
     * hidden. updateNameStand teleports it after the bot, and it is removed on death or removal.
     */
    private ArmorStand displayStand;

    /**
     * Handle of the repeating AI task, kept so remove and removeQuiet can cancel it. The task also
     * cancels itself once the bot is dead or invalid.
     */
    private BukkitTask aiTask;

    // State
    private boolean dead = false;
    /**
     * isEating gates the whole AI loop: while it is true each update only animates and retreats,
     * until the delayed task in startEating clears it. isHealing is set by the low-health retreat
     * and cleared by the attack path or by finishing a meal.
     */
    private boolean isEating    = false;
    private boolean isHealing   = false;
    private boolean isBackingOff    = false; // brief micro-retreat for bait threshold
    private int backOffTimer        = 0;
    /**
     * totemUsed blocks any further totem save. For carter bots the delayed re-equip in handleTotem
     * clears it again, and totemCount allows that re-equip once.
     */
    private boolean totemUsed = false;
    private int totemCount = 0;
    /**
     * While true, each AI update stops navigation and idles, and the mace loop skips its roll.
     * handleTotem sets it, and the re-equip task clears it 40 ticks later.
     */
    private boolean isRetotoming = false;
    private boolean isBlocking = false;
    /**
     * Exclusion flags for the special attacks. Each loop skips its roll while either flag is set,
     * startEating clears both, and each attack's delayed restore task clears its own flag.
     */
    private boolean maceAttackPending = false;
    private boolean carterAttackPending = false;

    // Combat timing (tick-based)
    private long lastAttackTick  = 0L;
    /**
     * lastAttackTick above is what the skill routines compare against the cooldown constants.
     * lastSwingTick is written by attackTarget, and blockEndTick ends isBlocking in
     * updateBlockState.
     */
    private long lastSwingTick   = 0L;
    private long blockEndTick    = 0L;
    /**
     * Server tick before which insaneBehavior ignores a raised shield. Set by disableShield.
     */
    private long shieldDisabledUntil = 0L;
    /**
     * Written by maybeRaiseShield as the tick until which the bot's own shield counts as raised.
     */
    private long shieldRaisedUntil = 0L;

    // Strafe state
    private int strafeDir = 1;
    /**
     * strafeDir is +1 or -1 and picks which way round the target to circle. It is randomised once
     * on the first AI update, then flipped by doStrafePure after each strafeSwitchTime span.
     */
    private boolean strafeDirInit = false;
    private int strafeTimer = 0;
    private int strafeSwitchTime = 18; // re-randomised after first switch

    // Average bot sweep planning
    private HitType nextHitType = HitType.CRIT;

    // Animation state
    private AnimState currentAnim = AnimState.IDLE;
    /**
     * Counts AI updates since the last animation change. tickEatingAnimation swings the arm every
     * fifth update.
     */
    private int armSwingTimer = 0;

    // Repositioning (Pro/Insane W-tap + strafe)
    private int repositionTimer = 0;
    /**
     * Post-crit dodge for Pro and Insane. While repositioning, repositionTimer counts down once
     * per update. repositionAngle, in degrees, rotates the direction to the target to give the
     * exit path.
     */
    private boolean repositioning = false;
    private double repositionAngle = 0;

    // Carter/mace timers
    private BukkitTask maceTask = null;
    private BukkitTask carterTask = null;

    // Retreat nav timer — re-targets only every 10 AI updates, no re-pathfind every update
    private int retreatNavTimer = 0;
    // Wander (unaware mode)
    private int wanderTimer    = 0;
    /**
     * wanderTimer counts updates toward the next wander decision. While wanderDuration is above
     * zero, doWander skips updates so a chosen walk can play out; checkStuck also sets it.
     */
    private int wanderDuration = 0;
    private double wanderAngle = 0;

    // Stuck detection
    private int     stuckCheckTimer = 0;
    /**
     * Position sampled every 20 AI updates by checkStuck; null before the first sample.
     */
    private Location lastCheckedPos = null;
    private int     stuckNudgeTimer = 0;

    // Target cache — avoids a full player scan on every findNearestTarget call
    private Player cachedTarget      = null;
    /**
     * Remaining findNearestTarget calls that may reuse cachedTarget before a full rescan.
     */
    private int    targetCacheTimer  = 0;
    private static final int TARGET_CACHE_LOOKUPS = 15; // re-check after 15 lookups

    // Separation cache — O(n²) scan only every 6 calls instead of every call
    private Vector cachedSeparation = new Vector(0, 0, 0);
    /**
     * Remaining calcSeparation calls that return cachedSeparation instead of scanning all bots.
     */
    private int    separationCacheTimer = 0;

    // Head-twitch / look-around jitter — simulates a human scanning/aiming
    private float headTwitchYaw = 0f;   // current jitter amount
    /**
     * Counts down once per AI update on the attack path. At zero, tickHeadTwitch picks a new
     * headTwitchYaw offset.
     */
    private int   headTwitchTimer = 0;
    private static final int HEAD_TWITCH_MIN = 6;  // min updates between twitches
    private static final int HEAD_TWITCH_MAX = 18; // max updates between twitches

    // Water escape
    private int waterEscapeTimer = 0;

    // Mending retreat
    private static final int MENDING_DURABILITY_THRESHOLD = 150;
    /**
     * A piece counts as worn below 150 remaining durability. A retreat lasts 100 AI updates, which
     * is 200 server ticks at one update per 2 ticks. Each throw uses up to 5 bottles, and a
     * mending bot starts with 32. mendingNavTimer spaces out re-pathing during the retreat.
     */
    private static final int MENDING_RETREAT_TICKS = 100;
    private static final int MENDING_XP_PER_USE = 5;
    private static final int MENDING_XP_START = 32;
    private int  mendingXpBottles  = 0;
    private boolean isMendingRetreat = false;
    private int  mendingRetreatTimer = 0;
    private int  mendingNavTimer = 0;

    // Shared knockback cooldown
    private static final Map<UUID, Long> KB_COOLDOWN = new ConcurrentHashMap<>();
    /**
     * Minimum ticks between two knockbacks on the same player from any bot, because the map is
     * static and keyed by the target's UUID. If two bots hit one player 5 ticks apart, only the
     * first hit gives knockback.
     */
    private static final long KB_COOLDOWN_TICKS = 8L;

    // Name stand movement update counter
    private int nameStandTimer = 0;
    /**
     * The stand moves every 5 AI updates, which is every 10 server ticks.
     */
    private static final int NAME_STAND_INTERVAL = 5; // every 5 AI updates

    /**
     * Per-bot random source for the skin choice, timers, hit choices and percentage rolls.
     */
    private final Random random = new Random();

    /**
     * Armour slots that have already played the low-durability warning sound. A slot is removed
     * again when its piece breaks, so a replacement piece can warn later.
     */
    private final java.util.Set<EquipmentSlot> warnedSlots = java.util.EnumSet.noneOf(EquipmentSlot.class);

    // Steve skin
    private static final String STEVE_TEXTURE = "ewogICJ0aW1lc3RhbXAiIDogMTcxNDUyNDgwMDAwMCwKICAicHJvZmlsZUlkIiA6ICI4NjY3YmE3MWI4NWE0MDA0YWY1NGE5OTBjNGM0MDYzIiwKICAicHJvZmlsZU5hbWUiIDogInN0ZXZlIiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzFhNGFmNzE4NzNiZGQzMTc3OTdjZTkxNTIzMzI5MGU5ZTFiMjVkM2VhNjIwZGZiZDZiNWI3ODhkMzQ2YzAiCiAgICB9CiAgfQp9";
    // Alex skin — standard Minecraft Alex skin from Mojang
    private static final String ALEX_TEXTURE  = "ewogICJ0aW1lc3RhbXAiIDogMTcxNDUyNDgwMDAwMCwKICAicHJvZmlsZUlkIiA6ICIzYjYwYTFmNmQ1NjJmNTJhYWViYmYxNDM0ZjFkZTE0NzkzM2EzYWZmZTBlNzY0ZmE0OWVhMDU3NTM2NjIzY2QzIiwKICAicHJvZmlsZU5hbWUiIDogImFsZXgiLAogICJzaWduYXR1cmVSZXF1aXJlZCIgOiB0cnVlLAogICJ0ZXh0dXJlcyIgOiB7CiAgICAiU0tJTiIgOiB7CiAgICAgICJ1cmwiIDogImh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvM2I2MGExZjZkNTYyZjUyYWFlYmJmMTQzNGYxZGUxNDc5MzNhM2FmZmUwZTc2NGZhNDllYTA1NzUzNjYyM2NkMyIKICAgIH0KICB9Cn0=";

    // -------------------------------------------------------
    // Constructor
    // -------------------------------------------------------

    public PvPBot(TalraToPlugin plugin, BotConfig config, Location spawnLocation) {
        // Spawning only starts the Citizens entity, so setup that needs the live player waits in
        // the polling task below. The name stand and the listener are set up immediately.
        this.plugin = plugin;
        this.config = config;

        spawnNPC(spawnLocation);
        this.displayStand = spawnNameStand(spawnLocation);
        // The listener is registered before the entity exists, and every handler returns early
        // while entity is null.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // Poll until Citizens NPC is fully ready (up to 60 attempts)
        new BukkitRunnable() {
            // Polls every 3 ticks after a 5-tick delay. The 61st run, 185 ticks after scheduling,
            // gives up and logs an error.
            int attempts = 0;
            @Override public void run() {
                attempts++;
                if (attempts > 60) {
                    cancel();
                    plugin.getLogger().severe("Bot " + config.getName() + " never became ready. Is Citizens installed?");
                    return;
                }
                // Keeps polling until the NPC has spawned. Only a Player-typed entity moves on to
                // setup.
                if (npc == null || !npc.isSpawned()) return;
                Entity raw = npc.getEntity();
                if (raw instanceof Player p) {
                    entity = p;
                    entity.setInvulnerable(false);
                    entity.setGravity(true);
                    // Registers the entity's UUID with the bot manager, the same manager that
                    // getBotByEntity queries by UUID.
                    plugin.getBotManager().registerBotEntity(entity.getUniqueId(), PvPBot.this);
                    plugin.getLogger().info("[TalraTo] Bot " + config.getName() + " ready!");
                    // Order matters here. equipBot, applyPotions and addToTabList all return early
                    // without entity, and the AI reads state that equipBot sets, such as
                    // totemCount and mendingXpBottles.
                    equipBot();
                    applyPotions();
                    addToTabList();
                    startAI();
                    if (config.isMace()) startMaceLoop();
                    if (config.isCarter()) startCarterLoop();
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 5L, 3L);
    }

    // -------------------------------------------------------
    // NPC spawn
    // -------------------------------------------------------

    private void spawnNPC(Location loc) {
        // Creates a player-typed NPC named from the config. It is unprotected so it can take
        // damage, its nameplate is hidden in favour of the name stand, and vanilla AI is off so
        // only this class moves it.
        npc = CitizensAPI.getNPCRegistry().createNPC(EntityType.PLAYER, config.getName());
        npc.setProtected(false);

        npc.data().set(NPC.Metadata.NAMEPLATE_VISIBLE, false);
        npc.data().set(NPC.Metadata.COLLIDABLE, true);
        npc.data().set(NPC.Metadata.USE_MINECRAFT_AI, false);

        SkinTrait skin = npc.getOrAddTrait(SkinTrait.class);
        // Picks one of the two embedded skin textures at random and stores it on the NPC under the
        // bot's name.
        String texture = random.nextBoolean() ? STEVE_TEXTURE : ALEX_TEXTURE;
        skin.setSkinPersistent(config.getName(), "", texture);

        // Default navigator settings. stuckAction is null, so Citizens runs no stuck recovery and
        // checkStuck handles it. navigateTo and navigateToPlayer reapply speed, margin and range
        // as local parameters each time they set a target.
        npc.getNavigator().getDefaultParameters()
            .speedModifier((float) MOVE_SPEED)
            .avoidWater(true)
            .stuckAction(null) // custom recovery
            .useNewPathfinder(true)
            .distanceMargin(0.3)
            .range(64f);

        // The entity becomes available later, and the constructor's polling task picks it up.
        npc.spawn(loc);
    }

    // -------------------------------------------------------
    // Equipment
    // -------------------------------------------------------

    private void equipBot() {
        // Loads gear into the Citizens Equipment trait and, for custom kits, also into the live
        // entity equipment. Damage, totem, eating and special-attack code all read the live
        // equipment afterwards.
        if (entity == null) return;
        Equipment trait = npc.getOrAddTrait(Equipment.class);

        // A kit found in the registry returns early and skips the generated gear. A missing kit
        // only logs a warning and falls through to the generated gear below.
        if (config.isCustomKit()) {
            var kit = plugin.getCustomKitRegistry().get(config.getCustomKitName());
            if (kit != null) {
                plugin.getLogger().info("[TalraTo] Equipping custom kit '" + config.getCustomKitName()
                    + "' on bot " + config.getName()
                    + " | weapon=" + (kit.getWeapon() != null ? kit.getWeapon().getType() : "null")
                    + " | helmet=" + (kit.getHelmet() != null ? kit.getHelmet().getType() : "null")
                    + " | chest=" + (kit.getChestplate() != null ? kit.getChestplate().getType() : "null")
                    + " | legs=" + (kit.getLeggings() != null ? kit.getLeggings().getType() : "null")
                    + " | boots=" + (kit.getBoots() != null ? kit.getBoots().getType() : "null")
                    + " | offhand=" + (kit.getOffhand() != null ? kit.getOffhand().getType() : "null"));
                // Kit pieces go into the trait as given, nulls included. The live equipment below
                // receives only non-null pieces, and the off hand only a non-air item.
                trait.set(Equipment.EquipmentSlot.HELMET, kit.getHelmet());
                trait.set(Equipment.EquipmentSlot.CHESTPLATE, kit.getChestplate());
                trait.set(Equipment.EquipmentSlot.LEGGINGS, kit.getLeggings());
                trait.set(Equipment.EquipmentSlot.BOOTS, kit.getBoots());
                trait.set(Equipment.EquipmentSlot.HAND, kit.getWeapon());
                ItemStack offhand = kit.getOffhand();
                if (offhand != null && offhand.getType() != Material.AIR) {
                    trait.set(Equipment.EquipmentSlot.OFF_HAND, offhand);
                }
                org.bukkit.inventory.EntityEquipment eq = entity.getEquipment();
                if (eq != null) {
                    if (kit.getHelmet() != null) eq.setHelmet(kit.getHelmet());
                    if (kit.getChestplate() != null) eq.setChestplate(kit.getChestplate());
                    if (kit.getLeggings() != null) eq.setLeggings(kit.getLeggings());
                    if (kit.getBoots() != null) eq.setBoots(kit.getBoots());
                    if (kit.getWeapon() != null) eq.setItemInMainHand(kit.getWeapon());
                    if (offhand != null && offhand.getType() != Material.AIR) {
                        eq.setItemInOffHand(offhand);
                    }
                }
                // A kit with a totem allows one re-equip, though handleTotem uses totemCount only
                // for carter bots.
                if (kit.hasTotem()) {
                    totemCount = 1;
                }
                return;
            } else {
                plugin.getLogger().warning("[TalraTo] Custom kit '" + config.getCustomKitName()
                    + "' not found in registry! Known kits: " + plugin.getCustomKitRegistry().getKitNames());
            }
        }

        // Indices 0 to 3 of the built array are placed as helmet, chestplate, leggings and boots.
        ItemStack[] armor = GearBuilder.buildArmor(config);
        trait.set(Equipment.EquipmentSlot.HELMET, armor[0]);
        trait.set(Equipment.EquipmentSlot.CHESTPLATE, armor[1]);
        trait.set(Equipment.EquipmentSlot.LEGGINGS, armor[2]);
        trait.set(Equipment.EquipmentSlot.BOOTS, armor[3]);

        ItemStack mainHand = GearBuilder.buildSword(config.getGearTier(), config.getEnchantTier());
        // Mending is applied to the sword before the sword is handed to the trait.
        if (config.isMending()) GearBuilder.applyMending(mainHand);
        trait.set(Equipment.EquipmentSlot.HAND, mainHand);

        // An AIR result means no off-hand item, and the slot is left untouched.
        ItemStack offhand = GearBuilder.buildOffhand(config.getOffhandItem());
        if (offhand.getType() != Material.AIR) {
            trait.set(Equipment.EquipmentSlot.OFF_HAND, offhand);
        }

        // Mending bots get their XP bottle supply here. Carter bots with a totem off hand get one
        // re-equip.
        if (config.isMending()) mendingXpBottles = MENDING_XP_START;
        if (config.isCarter() && config.getOffhandItem() == BotConfig.OffhandItem.TOTEM) {
            totemCount = 1;
        }
    }

    // -------------------------------------------------------
    // Potions
    // -------------------------------------------------------

    private void applyPotions() {
        // Adds infinite effects with ambient and particles off: Speed III (amplifier 2) always,
        // Strength II when stacked, and invisibility when configured.
        if (entity == null) return;
        entity.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, 2, false, false));
        if (config.isStacked()) {
            entity.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, Integer.MAX_VALUE, 1, false, false));
        }
        if (config.isInvisible()) {
            entity.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, Integer.MAX_VALUE, 0, false, false));
        }
    }

    // -------------------------------------------------------
    // Name stand
    // -------------------------------------------------------

    private ArmorStand spawnNameStand(Location loc) {
        // Spawns a small, invisible, gravity-free marker stand 1.9 blocks above the bot, whose
        // custom name is the bot's visible name tag.
        return loc.getWorld().spawn(loc.clone().add(0, 1.9, 0), ArmorStand.class, as -> {
            as.setCustomName(ChatColor.WHITE + config.getName());
            as.setCustomNameVisible(true);
            as.setVisible(false);
            as.setGravity(false);
            as.setInvulnerable(true);
            as.setSmall(true);
            as.setCanPickupItems(false);
            as.setSilent(true);
            as.setMarker(true);
        });
    }

    // -------------------------------------------------------
    // Tab list
    // -------------------------------------------------------

    private void addToTabList() {
        // Sets the tab-list name, shows the NPC to each online player and broadcasts a join
        // message in the same yellow style as a player join.
        if (entity == null) return;
        entity.playerListName(Component.text(config.getName()));
        for (Player p : Bukkit.getOnlinePlayers()) p.showPlayer(plugin, entity);
        Bukkit.broadcastMessage(ChatColor.YELLOW + config.getName() + " joined the game");
    }

    /**
     * Hides the NPC from every online player and broadcasts the matching leave message;
     * removeQuiet skips this.
     */
    private void removeFromTabList() {
        if (entity == null) return;
        for (Player p : Bukkit.getOnlinePlayers()) p.hidePlayer(plugin, entity);
        Bukkit.broadcastMessage(ChatColor.YELLOW + config.getName() + " left the game");
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Players who join after the bot is ready are shown the NPC too, so it stays in their tab
        // list.
        if (dead || entity == null) return;
        entity.playerListName(Component.text(config.getName()));
        event.getPlayer().showPlayer(plugin, entity);
    }

    // -------------------------------------------------------
    // Bot entity interaction
    // -------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onBotDamageByEntity(EntityDamageByEntityEvent event) {
        // Runs at HIGH priority, for hits on this bot only. A mace in the attacker's main hand
        // marks the hit for the launch in handleTotem. Armour wears only when the totem did not
        // cancel the event.
        if (dead || entity == null) return;
        if (event.getEntity() != entity) return;

        boolean wasMaceHit = false;
        Entity attacker = event.getDamager();
        if (attacker instanceof Player attackerPlayer) {
            ItemStack mainHand = attackerPlayer.getInventory().getItemInMainHand();
            if (mainHand.getType() == Material.MACE) wasMaceHit = true;
        }

        handleTotem(event, wasMaceHit, attacker);
        if (!event.isCancelled()) damageArmor(event.getFinalDamage());
    }

    /**
     * Covers damage without an entity source, such as falls or fire. Events by an entity also
     * reach this handler, since they are a subtype, and they are skipped so onBotDamageByEntity
     * alone handles each hit.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBotDamage(EntityDamageEvent event) {
        if (dead || entity == null) return;
        if (event.getEntity() != entity) return;
        if (event instanceof EntityDamageByEntityEvent) return;

        handleTotem(event, false, null);
        if (!event.isCancelled()) damageArmor(event.getFinalDamage());
    }

    /**
     * Runs at MONITOR priority, once per bot. Setting dead first stops the AI and the damage
     * handlers. Vanilla drops and XP are replaced by kit drops, or for generated gear by drops
     * built from the equipment worn at death.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBotDeath(EntityDeathEvent event) {
        if (dead || entity == null) return;
        if (event.getEntity() != entity) return;

        dead = true;
        event.getDrops().clear();
        event.setDroppedExp(0);

        org.bukkit.inventory.EntityEquipment liveEq = entity.getEquipment();
        ItemStack[] liveArmor = liveEq != null ? new ItemStack[]{
            liveEq.getHelmet(), liveEq.getChestplate(), liveEq.getLeggings(), liveEq.getBoots()
        } : new ItemStack[0];
        ItemStack liveMain = liveEq != null ? liveEq.getItemInMainHand() : null;
        ItemStack liveOff  = liveEq != null ? liveEq.getItemInOffHand() : null;

        List<ItemStack> drops;
        if (config.isCustomKit()) {
            var kit = plugin.getCustomKitRegistry().get(config.getCustomKitName());
            drops = kit != null ? kit.buildDeathDrops() : new ArrayList<>();
        } else {
            drops = GearBuilder.buildDeathDrops(config, liveArmor, liveMain, liveOff);
        }

        Location dropLoc = entity.getLocation();
        for (ItemStack drop : drops) dropLoc.getWorld().dropItemNaturally(dropLoc, drop);

        // Invisible bots also drop two splash potions of invisibility. Mending bots drop whatever
        // bottles are left, for example 22 after two throws of 5.
        if (config.isInvisible()) {
            ItemStack splashInvis = buildSplashInvisPotion();
            dropLoc.getWorld().dropItemNaturally(dropLoc, splashInvis.clone());
            dropLoc.getWorld().dropItemNaturally(dropLoc, splashInvis.clone());
        }
        if (config.isMending() && mendingXpBottles > 0) {
            dropLoc.getWorld().dropItemNaturally(dropLoc, new ItemStack(Material.EXPERIENCE_BOTTLE, mendingXpBottles));
        }

        // The death sound and the death message follow the server settings
        com.talrato.ServerSettings ss = com.talrato.ServerSettings.get();
        if (ss.isDeathSounds()) dropLoc.getWorld().playSound(dropLoc, Sound.ENTITY_WITHER_DEATH, 1f, 1f);
        // Death sound and message follow the server settings. The message can only be cleared when
        // the event is a PlayerDeathEvent.
        if (!ss.isDeathMessages() && event instanceof org.bukkit.event.entity.PlayerDeathEvent pde) pde.setDeathMessage(null);
        if (displayStand != null && !displayStand.isDead()) { displayStand.remove(); displayStand = null; }

        // One second (20 ticks) later the bot leaves the tab list, the NPC is destroyed and the
        // bot manager drops this bot by name.
        new BukkitRunnable() {
            @Override public void run() {
                removeFromTabList();
                destroyNPC();
                plugin.getBotManager().removeDeadBot(config.getName());
            }
        }.runTaskLater(plugin, 20L);
    }

    /**
     * Builds one splash potion with invisibility as its base type; the caller clones it for each
     * drop.
     */
    private ItemStack buildSplashInvisPotion() {
        ItemStack pot = new ItemStack(Material.SPLASH_POTION);
        PotionMeta meta = (PotionMeta) pot.getItemMeta();
        if (meta != null) {
            meta.setBasePotionType(PotionType.INVISIBILITY);
            pot.setItemMeta(meta);
        }
        return pot;
    }

    /**
     * Wears each armour piece by a flat 2 durability points per damaging hit, whatever the damage
     * amount. A piece that would reach its maximum breaks with a sound. At 90% wear a quieter,
     * higher-pitched warning plays once per slot.
     */
    private void damageArmor(double rawDamage) {
        if (entity == null) return;
        org.bukkit.inventory.EntityEquipment eq = entity.getEquipment();
        if (eq == null) return;
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        for (EquipmentSlot slot : slots) {
            ItemStack piece = eq.getItem(slot);
            if (piece == null || piece.getType() == Material.AIR) continue;
            ItemMeta rawMeta = piece.getItemMeta();
            if (!(rawMeta instanceof Damageable meta)) continue;
            int max = piece.getType().getMaxDurability();
            if (max <= 0) continue;
            int newDmg = meta.getDamage() + 2;
            if (newDmg >= max) {
                eq.setItem(slot, new ItemStack(Material.AIR));
                warnedSlots.remove(slot);
                entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_ITEM_BREAK, 1f, 1f);
            } else {
                meta.setDamage(newDmg);
                piece.setItemMeta(meta);
                eq.setItem(slot, piece);
                // The warning line is the maximum minus 10%. For a piece with 500 durability, it
                // fires once damage reaches 450.
                if (!warnedSlots.contains(slot) && newDmg >= max - (int)(max * 0.10)) {
                    warnedSlots.add(slot);
                    entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.5f, 1.8f);
                }
            }
        }
    }

    /**
     * Performs the totem save in code. Only when this hit would take health to zero or below and a
     * totem is in the off hand, it cancels the damage, sets 1 HP, changes effects and empties the
     * off hand. totemUsed then blocks another save until a carter re-equip clears it.
     */
    private void handleTotem(EntityDamageEvent event, boolean wasMaceHit, Entity attacker) {
        if (totemUsed || entity == null) return;
        // For example, 5 HP against 6 final damage continues into the save, while 5 HP against 4
        // damage returns here and lets the hit through.
        if (entity.getHealth() - event.getFinalDamage() > 0) return;
        org.bukkit.inventory.EntityEquipment eq = entity.getEquipment();
        if (eq == null) return;
        ItemStack off = eq.getItemInOffHand();
        if (off == null || off.getType() != Material.TOTEM_OF_UNDYING) return;

        event.setCancelled(true);
        totemUsed = true;
        entity.setHealth(1.0);

        // Totem does NOT remove fire resistance — it grants regen + absorption + ensures fire res
        entity.removePotionEffect(PotionEffectType.INVISIBILITY);
        // Gives Regeneration II for 45 seconds, Absorption II for 5 seconds and Fire Resistance
        // for 40 seconds; invisibility is removed first.
        entity.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION,  900, 1, false, false));
        entity.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION,   100,  1, false, false));
        entity.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 0, false, false));
        eq.setItemInOffHand(new ItemStack(Material.AIR));
        entity.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, entity.getLocation().add(0, 1, 0), 30, 0.5, 0.5, 0.5, 0.3);
        entity.getWorld().playSound(entity.getLocation(), Sound.ITEM_TOTEM_USE, 1f, 1f);

        // Carter bots with a spare totem freeze their AI through isRetotoming. 40 ticks later they
        // get a new totem in the off hand and can be saved again.
        if (config.isCarter() && totemCount > 0) {
            totemCount--;
            isRetotoming = true;
            stopNavigating();

            new BukkitRunnable() {
                @Override public void run() {
                    if (dead || entity == null || entity.isDead()) return;
                    eq.setItemInOffHand(new ItemStack(Material.TOTEM_OF_UNDYING));
                    totemUsed = false; isRetotoming = false;
                    entity.getWorld().playSound(entity.getLocation(), Sound.ITEM_ARMOR_EQUIP_GENERIC, 1f, 1.2f);
                }
            }.runTaskLater(plugin, 40L);
        }

        // A mace hit that triggered the save launches the bot away from the attacker one tick
        // later, after this event has been processed. A Wind Burst mace also throws the attacker
        // upward.
        if (wasMaceHit && attacker != null) {
            final Player botEntity = entity;
            int windburst = 0;
            if (attacker instanceof Player ap && ap.getEquipment() != null) {
                ItemStack weapon = ap.getEquipment().getItemInMainHand();
                if (weapon != null && weapon.getType() == Material.MACE) {
                    // The level is 0 when the enchantment is absent.
                    windburst = weapon.getEnchantmentLevel(Enchantment.WIND_BURST);
                }
            }
            final int finalWindburst = windburst;
            new BukkitRunnable() {
                @Override public void run() {
                    if (botEntity == null || botEntity.isDead() || !botEntity.isValid()) return;
                    Vector launch = botEntity.getLocation().toVector().subtract(attacker.getLocation().toVector());
                    double horizontalDist = Math.sqrt(launch.getX() * launch.getX() + launch.getZ() * launch.getZ());
                    // When the attacker is straight above or below, the horizontal offset is near
                    // zero, so X is forced to 1 to give normalize a direction.
                    if (horizontalDist < 0.001) {
                        launch.setX(1);
                    }
                    // Launches at speed 1.8 horizontally away from the attacker and 1.4 upward.
                    launch.setY(0).normalize().multiply(1.8).setY(1.4);
                    botEntity.setVelocity(launch);
                    if (finalWindburst > 0 && attacker instanceof Player ap) {
                        // Upward speed grows by 0.4 per Wind Burst level, for example level 3
                        // gives 1.2 + 1.2 = 2.4. The attacker keeps its horizontal velocity.
                        double upwardForce = 1.2 + (finalWindburst * 0.4);
                        Vector attackerVel = ap.getVelocity();
                        ap.setVelocity(new Vector(attackerVel.getX(), upwardForce, attackerVel.getZ()));
                        ap.getWorld().spawnParticle(Particle.GUST, ap.getLocation().add(0, 0.5, 0), 10, 0.3, 0.3, 0.3, 0.1);
                    }
                }
            }.runTaskLater(plugin, 1L);
        }
    }

    // -------------------------------------------------------
    // AI core loop
    // -------------------------------------------------------

    private void startAI() {
        // Repeating AI update every 2 ticks. A start delay of 1 or 2 ticks, by bot-count parity,
        // spreads bots over alternate ticks. Each run tests states in strict priority and returns
        // at the first that applies, so later behaviours run only when every earlier one declined.
        aiTask = new BukkitRunnable() {
            @Override public void run() {
                if (dead || entity == null || entity.isDead() || !entity.isValid()) { cancel(); return; }

                // Reasserts vulnerability and gravity each update, so any outside change lasts at
                // most one update.
                if (entity.isInvulnerable()) entity.setInvulnerable(false);
                if (!entity.hasGravity()) entity.setGravity(true);

                if (!strafeDirInit) { strafeDirInit = true; strafeDir = random.nextBoolean() ? 1 : -1; }

                // Server tick used as the time base for attack cooldowns, block end and shield
                // timers.
                long tick = plugin.getServer().getCurrentTick();

                // Name stand, block expiry and stuck detection run before any early return, so
                // they keep working while eating, retreating or frozen.
                updateNameStand();

                updateBlockState(tick);
                checkStuck();

                if (isRetotoming) { stopNavigating(); setAnimState(AnimState.IDLE); return; }

                // ── Eating: check BEFORE any back-off or retreat ────────────────────────
                if (isEating) {
                    tickEatingAnimation();
                    // retreatNavTimer++ >= 10 fires on every 11th update: the timer checks 0
                    // through 10, navigates at 10 and resets. While eating, the bot looks up the
                    // nearest target itself and heads 6 blocks straight away from it.
                    if (retreatNavTimer++ >= 10) {
                        retreatNavTimer = 0;
                        Player nearTarget = findNearestTarget();
                        if (nearTarget != null) {
                            Vector away = entity.getLocation().toVector()
                                .subtract(nearTarget.getLocation().toVector()).setY(0);
                            if (away.lengthSquared() > 0.001) {
                                navigateTo(entity.getLocation().clone().add(away.normalize().multiply(6)));
                            }
                        }
                    }
                    return;
                }

                // Health points to hearts, for example 7 HP gives 3.5 hearts.
                double healthHearts = entity.getHealth() / 2.0;

                // ── CRITICAL: eat to heal (≤3 hearts) ── bot uses gapple/food
                if (healthHearts <= EAT_HEALTH_THRESHOLD) {
                    // Eating at 3 hearts or less is checked before any target lookup, so the bot
                    // eats even with nobody near; any back-off is cancelled.
                    isBackingOff = false; backOffTimer = 0;
                    startEating();
                    return;
                }

                // ── Approach target ──────────────────────────────────────────────────────
                // (mace/carter loops handle their own logic separately via maceTask/carterTask)
                final Player target = findNearestTarget();
                // No target, or one beyond 40 blocks, makes the bot wander instead and clears
                // back-off.
                if (target == null) { isBackingOff = false; doWander(); return; }

                double dist = entity.getLocation().distance(target.getLocation());
                if (dist > 40) { isBackingOff = false; doWander(); return; }

                // ── CRITICAL: run + heal (≤4 hearts) ─────────────────────────────────────
                if (healthHearts <= LOW_HEALTH_HEARTS) {
                    isBackingOff = false; backOffTimer = 0;
                    isHealing = true;
                    // Above 3 and up to 4 hearts, the bot runs 6 blocks directly away, re-pathing
                    // every 11th update, and never attacks.
                    if (retreatNavTimer++ >= 10) {
                        retreatNavTimer = 0;
                        Vector away = entity.getLocation().toVector()
                            .subtract(target.getLocation().toVector()).setY(0);
                        if (away.lengthSquared() > 0.001)
                            navigateTo(entity.getLocation().clone().add(away.normalize().multiply(6)));
                    }
                    setAnimState(AnimState.WALKING);
                    return;
                }

                // ── BACK-OFF: ALL bots, ALL modes, bait experts ──────────────────
                // Only triggers at 4–5 hearts (already taken serious damage).
                // Targets farther than 40 blocks were already handled above, so
                // unaware bots will NOT be chased here.
                if (healthHearts <= BACK_OFF_HEALTH_HEARTS) {
                    // Above 4 and up to 5 hearts, an active back-off walks 4 blocks away until
                    // backOffTimer reaches zero. Otherwise each update has a 30% chance to start
                    // one. When neither applies, the bot falls through and fights in this same
                    // update.
                    if (isBackingOff) {
                        // Hold back-off until the timer runs out
                        backOffTimer--;
                        if (backOffTimer > 0) {
                            if (retreatNavTimer++ >= 10) {
                                retreatNavTimer = 0;
                                Vector away = entity.getLocation().toVector()
                                    .subtract(target.getLocation().toVector()).setY(0);
                                if (away.lengthSquared() > 0.001)
                                    navigateTo(entity.getLocation().clone().add(away.normalize().multiply(4)));
                            }
                            setAnimState(AnimState.WALKING);
                            return;
                        }
                        isBackingOff = false;
                    } else {
                        // 30% chance per update to trigger back-off
                        if (random.nextInt(100) < 30) {
                            isBackingOff = true;
                            // 60 to 99 updates is 120 to 198 server ticks.
                            backOffTimer = 60 + random.nextInt(40); // back off for 60–99 updates
                        }
                    }
                } else {
                    isBackingOff = false; backOffTimer = 0;
                }

                // ── Normal attack behavior ───────────────────────────────────────────────
                retreatNavTimer = 0;
                // Reaching the attack path resets retreatNavTimer, so the next retreat waits 11
                // updates before its first re-path.
                isHealing = false;

                // Water escape: push toward an opening while submerged
                tickWaterEscape();

                // Mending retreat: run away and throw XP bottles to repair gear
                if (tickMendingRetreat(target)) return;

                // Head-twitch then move and attack
                tickHeadTwitch(target);
                // Water escape does not return, so moveAndFight may still set a velocity in the
                // same update. The mending retreat does return and skips fighting entirely.
                moveAndFight(target, dist, tick);

            }
        }.runTaskTimer(plugin, 1L + (plugin.getBotManager().getBotCount() % 2), 2L);
    }

    // -------------------------------------------------------
    // Navigation
    // -------------------------------------------------------

    private void navigateTo(Location loc) {
        // Paths to a fixed location at normal speed. The local parameters are reset on each call
        // because doWander leaves slower ones behind.
        if (npc == null || !npc.isSpawned()) return;
        npc.getNavigator().getLocalParameters()
            .speedModifier((float) MOVE_SPEED)
            .distanceMargin(0.3)
            .range(64f);
        npc.getNavigator().setTarget(loc);
    }

    /**
     * Cancels any path and forgets lastNavTarget, so the next navigateToPlayer call always issues
     * a fresh target.
     */
    private void stopNavigating() {
        if (npc == null || !npc.isSpawned()) return;
        if (npc.getNavigator().isNavigating()) npc.getNavigator().cancelNavigation();
        lastNavTarget = null; // reset so next navigateToPlayer always re-sets
    }

    // -------------------------------------------------------
    // Unaware wander
    // -------------------------------------------------------

    private void doWander() {
        // Roams when there is no target. After a walk is chosen, wanderDuration skips the next 20
        // to 39 calls. Otherwise wanderTimer counts up against a threshold re-rolled each call
        // between 20 and 59, so decisions come at an irregular pace.
        if (entity == null || npc == null) return;
        if (wanderDuration > 0) { wanderDuration--; return; }
        wanderTimer++;
        int nextMove = 20 + random.nextInt(40);
        if (wanderTimer >= nextMove) {
            wanderTimer = 0;
            // One decision in four stands still. Otherwise the bot walks 1 to 5 blocks in a random
            // direction at 0.55 speed, but a water destination is dropped and the bot idles.
            if (random.nextInt(4) == 0) { stopNavigating(); setAnimState(AnimState.IDLE); return; }
            double angle = random.nextDouble() * 2 * Math.PI;
            double dist  = 1.0 + random.nextDouble() * 4.0;
            Location dest = entity.getLocation().clone().add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
            if (dest.getBlock().getType() == Material.WATER) { setAnimState(AnimState.IDLE); return; }
            npc.getNavigator().getLocalParameters()
                .speedModifier(0.55f).avoidWater(true).distanceMargin(0.4).range(32f);
            npc.getNavigator().setTarget(dest);
            wanderDuration = 20 + random.nextInt(20);
            setAnimState(AnimState.WALKING);
        } else {
            setAnimState(AnimState.IDLE);
        }
    }

    // -------------------------------------------------------
    // Stuck detection
    // -------------------------------------------------------

    private void checkStuck() {
        // Every 20 updates (40 ticks), compares the position with the last sample. Less than 0.2
        // blocks of movement (0.04 squared) counts as stuck: this cancels repositioning, sets a
        // short wander pause and skips checks for the next 25 updates. The counter keeps rising
        // during the skip, so a check runs as soon as the skip ends.
        if (entity == null) return;
        stuckCheckTimer++;
        if (stuckNudgeTimer > 0) { stuckNudgeTimer--; return; }
        if (stuckCheckTimer < 20) return;
        stuckCheckTimer = 0;
        Location cur = entity.getLocation();
        if (lastCheckedPos != null && cur.getWorld().equals(lastCheckedPos.getWorld())
                && cur.distanceSquared(lastCheckedPos) < 0.04) {
            wanderAngle    = random.nextDouble() * 360.0;
            wanderDuration = 15 + random.nextInt(15);
            stuckNudgeTimer = 25;
            repositioning   = false;
        }
        lastCheckedPos = cur.clone();
    }

    // -------------------------------------------------------
    // Movement helpers
    // -------------------------------------------------------

    // Track which player we're navigating toward to avoid re-setting the same target every tick
    private Player lastNavTarget = null;
    // Cache for the O(n²) bot-separation scan — only runs every N calls
    private static final int SEP_CACHE_CALLS = 6;
    /**
     * 3.24 is 1.8 squared. Bots closer than 1.8 blocks push apart, and the push fades linearly to
     * zero at that distance.
     */
    private static final double SEP_RADIUS_SQ = 3.24;
    private static final double SEP_OUTER_SQ  = 10.0 * 10.0; // skip bots farther than 10 blocks

    /**
     * Pathing to a player follows that player as it moves, so setTarget is reissued only for a new
     * target or after navigation has ended.
     */
    private void navigateToPlayer(Player target) {
        if (npc == null || !npc.isSpawned()) return;
        // Only re-issue the navigation command if the target changed or navigation stopped.
        // Calling setTarget() every tick restarts the pathfinder each time, causing stuttering.
        if (target != lastNavTarget || !npc.getNavigator().isNavigating()) {
            npc.getNavigator().getLocalParameters()
                .speedModifier((float) MOVE_SPEED)
                .avoidWater(true)
                .distanceMargin(0.3)
                .range(64f);
            npc.getNavigator().setTarget(target, false);
            lastNavTarget = target;
        }
    }

    /**
     * Sets horizontal velocity straight at the target at the given speed, keeping the current
     * vertical component.
     */
    private void velocityToward(Player target, double speed) {
        if (entity == null || npc == null) return;
        Vector dir = target.getLocation().toVector().subtract(entity.getLocation().toVector()).setY(0);
        if (dir.lengthSquared() < 0.001) return;
        Vector cur = npc.getEntity().getVelocity();
        npc.getEntity().setVelocity(dir.normalize().multiply(speed).setY(cur.getY()));
    }

    /**
     * Pure strafe on the target — keeps the bot in the combat zone,
     * circling the player.
     * correction: if dist > preferred combat zone, nudge toward the player slightly.
     */
    private void velocityStrafe(Player target) {
        // Circling velocity made of three parts. The sideways part is 0.13. The pull toward 2.5
        // blocks is 0.18 per block off, capped at 0.15 either way. The last part is a quarter of
        // the separation push.
        if (entity == null || npc == null) return;
        Vector toTarget = target.getLocation().toVector().subtract(entity.getLocation().toVector()).setY(0);
        if (toTarget.lengthSquared() < 0.001) return;
        double dist = toTarget.length();
        toTarget.normalize();

        // Strafe perpendicular — circle the player
        Vector sideways = new Vector(-toTarget.getZ(), 0, toTarget.getX()).multiply(strafeDir * 0.13);

        // Keep ~2.5 block combat distance: correct gradually
        double idealDist = 2.5;
        double correction = (dist - idealDist) * 0.18;
        correction = Math.max(-0.15, Math.min(0.15, correction));
        Vector corrective = toTarget.clone().multiply(correction);

        // Bot separation
        Vector sep = calcSeparation().multiply(0.25);
        Vector vel = sideways.add(corrective).add(sep);
        Vector cur = npc.getEntity().getVelocity();
        npc.getEntity().setVelocity(vel.setY(cur.getY()));
    }

    // -------------------------------------------------------
    // Name stand
    // -------------------------------------------------------

    private void updateNameStand() {
        // Every fifth call, teleports the stand 1.9 blocks above the bot.
        if (entity == null || displayStand == null || displayStand.isDead()) return;
        if (++nameStandTimer < NAME_STAND_INTERVAL) return;
        nameStandTimer = 0;
        Location loc = entity.getLocation();
        loc.setY(loc.getY() + 1.9);
        // Keep the stand's rotation fixed regardless of where the bot is looking
        loc.setYaw(0f);
        loc.setPitch(0f);
        displayStand.teleport(loc);
    }

    // -------------------------------------------------------
    // Block state
    // -------------------------------------------------------

    private void updateBlockState(long tick) {
        // Ends a block once the tick reaches blockEndTick, and drops the BLOCKING animation back
        // to IDLE.
        if (isBlocking && tick >= blockEndTick) {
            isBlocking = false;
            if (currentAnim == AnimState.BLOCKING) setAnimState(AnimState.IDLE);
        }
    }

    // -------------------------------------------------------
    // Animation
    // -------------------------------------------------------

    private void setAnimState(AnimState state) {
        if (currentAnim == state) return;
        currentAnim = state;
        armSwingTimer = 0;
    }

    private void tickEatingAnimation() {
        if (entity == null) return;
        armSwingTimer++;
        if (armSwingTimer >= 5) { armSwingTimer = 0; entity.swingMainHand(); }
    }

    // -------------------------------------------------------
    // Targeting
    // -------------------------------------------------------

    /**
     * Find the nearest valid target for this bot. Respects:
     *   - Whitelist (skip whitelisted player names)
     *   - Teams (never attack teammate bots, only enemies)
     * Uses a short-lived cache to avoid calling this every tick for every bot.
     */
    private Player findNearestTarget() {
        // A cached player is reused for up to 15 calls while it stays online, alive and out of
        // spectator and creative mode, without rechecking distance or the whitelist. Calls from
        // the mace and minecart loops use up the count too. A null result never counts as cached,
        // so each call rescans until someone is found.
        if (entity == null) return null;
        if (cachedTarget != null && targetCacheTimer > 0) {
            targetCacheTimer--;
            if (cachedTarget.isOnline() && !cachedTarget.isDead()
                    && cachedTarget.getGameMode() != GameMode.SPECTATOR
                    && cachedTarget.getGameMode() != GameMode.CREATIVE) {
                return cachedTarget;
            }
            cachedTarget = null;
        }

        Player nearest = null;
        double nearestDistSq = Double.MAX_VALUE;
        Location myLoc = entity.getLocation();

        for (Player p : entity.getWorld().getPlayers()) {
            if (p.isDead() || !p.isOnline()) continue;
            if (p.getGameMode() == GameMode.SPECTATOR || p.getGameMode() == GameMode.CREATIVE) continue;
            // Skip whitelisted players
            if (config.isWhitelisted(p.getName())) continue;
            // The bot's own entity is skipped by entity id.
            if (p.getEntityId() == entity.getEntityId()) continue;
            // Skip bots here; enemy bots are considered below
            PvPBot playerAsBot = getBotByEntity(p);
            // Every bot is skipped in the player scan, so without a team setting no bot is ever
            // targeted.
            if (playerAsBot != null) continue;

            double distSq = myLoc.distanceSquared(p.getLocation());
            if (distSq < nearestDistSq) { nearestDistSq = distSq; nearest = p; }
        }

        // Also consider enemies among bot players (cross-team fighting)
        if (config.hasTeam()) {
            for (PvPBot other : plugin.getBotManager().getAllBots()) {
                if (other == this || !other.isAlive()) continue;
                if (other.getEntity() == null) continue;
                // Bots on the same team are never chosen.
                if (config.isTeammate(other.getConfig())) continue; // skip teammates
                Player botEntity = other.getEntity();
                // distanceSquared across worlds is invalid, so bots in another world are skipped.
                if (botEntity.isDead() || !botEntity.getWorld().equals(myLoc.getWorld())) continue;
                double distSq = myLoc.distanceSquared(botEntity.getLocation());
                if (distSq < nearestDistSq) { nearestDistSq = distSq; nearest = botEntity; }
            }
        }

        // The result, null or not, refills the reuse count to 15.
        cachedTarget     = nearest;
        targetCacheTimer = TARGET_CACHE_LOOKUPS;
        return nearest;
    }

    /** Returns the PvPBot if the given player entity is one of our managed bots, else null. */
    private PvPBot getBotByEntity(Player p) {
        return plugin.getBotManager().getBotByEntityUUID(p.getUniqueId());
    }

    /**
     * Aims eye to eye. Yaw is atan2(-dx, dz) in degrees, so a target due +Z gives 0 and due +X
     * gives -90. Pitch is minus asin of the vertical part, clamped to -1..1 against rounding.
     * headTwitchYaw is then added to the yaw.
     */
    private void faceTarget(Player target) {
        if (entity == null || target == null) return;
        Vector dir = target.getEyeLocation().toVector().subtract(entity.getEyeLocation().toVector()).normalize();
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.getX(), dir.getZ()));
        float pitch = (float) Math.toDegrees(-Math.asin(Math.max(-1, Math.min(1, dir.getY()))));
        // Apply lookaround jitter — adds realism since a perfect snap makes bots feel robotic
        entity.setRotation(yaw + headTwitchYaw, pitch);
    }

    /**
     * Head-twitch: fires every 6–17 updates, re-rolls the yaw jitter offset.
     * Simulates a human's micro head-movements as they scan / aim.
     */
    private void tickHeadTwitch(Player target) {
        headTwitchTimer--;
        if (headTwitchTimer <= 0) {
            // New random jitter within ±25°
            float range = 25f;
            // Multiplies a value in -1..1 by one in 0..1 and scales by 25. Offsets reach 25
            // degrees but are mostly small, for example 0.6 and 0.5 give 7.5 degrees.
            headTwitchYaw  = (random.nextFloat() * 2 - 1) * range * random.nextFloat(); // weighted toward 0
            headTwitchTimer = HEAD_TWITCH_MIN + random.nextInt(HEAD_TWITCH_MAX - HEAD_TWITCH_MIN);
        }
        faceTarget(target);
    }

    /**
     * Water escape: when the bot is in water, push it toward an adjacent non-water opening.
     * Uses upward velocity + horizontal thrust.
     */
    private void tickWaterEscape() {
        if (entity == null) return;
        // Counts as in water when the feet block is water or the entity reports being in water.
        boolean inWater = entity.getLocation().getBlock().getType() == Material.WATER
            || entity.isInWater();
        if (!inWater) { waterEscapeTimer = 0; return; }

        // Only re-evaluate direction every 5 updates to keep swimming smooth
        waterEscapeTimer--;
        if (waterEscapeTimer > 0) return;
        waterEscapeTimer = 5;

        Location loc = entity.getLocation();
        World world  = loc.getWorld();
        if (world == null) return;

        // Sample 8 horizontal directions; prefer open non-water blocks, then solid, then water
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();
        // Scores the 8 neighbours at foot level: open 0, solid 5, water 10. The lowest wins, and
        // ties go to the first in list order, so if all are water the bot pushes toward +X. The
        // push is 0.35 horizontally and 0.3 upward.
        int[][] dirs = {{1,0},{-1,0},{0,1},{0,-1},{1,1},{-1,1},{1,-1},{-1,-1}};
        double bestScore = Double.MAX_VALUE;
        int bestDx = 0, bestDz = 0;

        for (int[] d : dirs) {
            Material m = world.getBlockAt(bx + d[0], by, bz + d[1]).getType();
            double score = m == Material.WATER ? 10 : (m.isSolid() ? 5 : 0);
            if (score < bestScore) { bestScore = score; bestDx = d[0]; bestDz = d[1]; }
        }

        // Apply upward + directional push toward the escape direction
        entity.setVelocity(new Vector(bestDx * 0.35, 0.3, bestDz * 0.35));

        // Cancel navigation so it doesn't fight the push
        if (npc != null && npc.getNavigator().isNavigating()) npc.getNavigator().cancelNavigation();
    }

    /**
     * Mending retreat: when gear is below threshold, the bot runs away,
     * throws XP bottles to repair, then returns to fight.
     */
    private boolean tickMendingRetreat(Player target) {
        // Returns true when it takes over this update. A retreat starts when any worn armour piece
        // is low, runs away from the target and throws bottles at its midpoint. It restarts on the
        // next update while a piece stays low and bottles remain. 32 bottles last seven throws:
        // six of 5 and one of 2.
        if (!config.isMending() || mendingXpBottles <= 0) { isMendingRetreat = false; return false; }

        org.bukkit.inventory.EntityEquipment eq = entity.getEquipment();
        if (eq == null) { isMendingRetreat = false; return false; }

        // Check if any armour is below durability threshold
        boolean lowDurability = false;
        ItemStack[] pieces = {eq.getHelmet(), eq.getChestplate(), eq.getLeggings(), eq.getBoots()};
        for (ItemStack piece : pieces) {
            if (piece == null || piece.getType() == Material.AIR) continue;
            if (!(piece.getItemMeta() instanceof Damageable d)) continue;
            int maxDur = piece.getType().getMaxDurability();
            if (maxDur <= 0) continue;
            // Low means under 150 remaining. For example, an iron chestplate with 240 maximum and
            // 100 damage has 140 left and triggers. A piece whose full durability is under 150
            // always counts as low.
            if ((maxDur - d.getDamage()) < MENDING_DURABILITY_THRESHOLD) { lowDurability = true; break; }
        }

        if (!lowDurability && !isMendingRetreat) return false;

        // Enter or continue retreat
        if (!isMendingRetreat) {
            isMendingRetreat    = true;
            mendingRetreatTimer = MENDING_RETREAT_TICKS;
            mendingNavTimer     = 0;
        }

        mendingRetreatTimer--;
        // The decrement comes first, so a start at 100 gives 99 steering updates, throws when the
        // count hits 50, and the update that reaches 0 hands control back to fighting.
        if (mendingRetreatTimer <= 0) { isMendingRetreat = false; return false; }

        // Navigate AWAY from target, but never toward or onto a water block
        mendingNavTimer--;
        // Re-paths every 10 updates to a point 7 blocks directly away. If that block is water, it
        // tries 5 blocks at 90 degrees instead; if that is water too, it keeps the old path.
        if (mendingNavTimer <= 0) {
            mendingNavTimer = 10;
            Vector away = entity.getLocation().toVector()
                .subtract(target.getLocation().toVector()).setY(0);
            if (away.lengthSquared() > 0.001) {
                Location retreatDest = entity.getLocation().clone()
                    .add(away.normalize().multiply(7));
                // Don't path to water — pick a slightly different angle if it's water
                if (retreatDest.getBlock().getType() != Material.WATER) {
                    navigateTo(retreatDest);
                } else {
                    // Try perpendicular alternative so the bot slides around the water
                    Vector side = away.clone().rotateAroundY(Math.PI / 2).normalize().multiply(5);
                    Location sideDest = entity.getLocation().clone().add(side);
                    if (sideDest.getBlock().getType() != Material.WATER) navigateTo(sideDest);
                }
            }
        }

        // At mid-retreat: throw XP bottles down to mend gear, then go back to fight
        if (mendingRetreatTimer == MENDING_RETREAT_TICKS / 2) {
            // Throws up to 5 bottles from eye level, moving downward with slight random sideways
            // scatter.
            int toUse = Math.min(MENDING_XP_PER_USE, mendingXpBottles);
            mendingXpBottles -= toUse;
            for (int i = 0; i < toUse; i++) {
                org.bukkit.entity.ThrownExpBottle proj = entity.getWorld().spawn(
                    entity.getEyeLocation(), org.bukkit.entity.ThrownExpBottle.class
                );
                proj.setVelocity(new Vector(
                    (random.nextDouble() - 0.5) * 0.2,
                    -0.3,
                    (random.nextDouble() - 0.5) * 0.2
                ));
            }
            entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_EXPERIENCE_BOTTLE_THROW, 0.5f, 1f);
        }

        setAnimState(AnimState.WALKING);
        return true;
    }

    // -------------------------------------------------------
    // Movement + fighting by skill
    // -------------------------------------------------------

    private void moveAndFight(Player target, double dist, long tick) {
        // Dispatches on skill level. Each routine faces the target, paths in when beyond its range
        // and strafes by velocity inside it.
        switch (config.getSkillLevel()) {
            case NOOB    -> noobBehavior(target, dist, tick);
            case AVERAGE -> averageBehavior(target, dist, tick);
            case PRO     -> proBehavior(target, dist, tick);
            case INSANE  -> insaneBehavior(target, dist, tick);
        }
    }

    // --- Noob ---
    // Walks toward player, closes range, swings whenever in reach.
    // Actively strafes/circles at close range — does NOT freeze.
    private void noobBehavior(Player target, double dist, long tick) {
        faceTarget(target);
        // Noob paths in beyond 3.2 blocks and strafes at 0.10 inside. It tries a SWEEP every 20
        // ticks wherever it stands, and attackTarget drops the swing beyond 3.9 blocks.
        if (dist > ATTACK_RANGE + 0.3) {
            navigateToPlayer(target);
            setAnimState(AnimState.WALKING);
        } else {
            stopNavigating();
            setAnimState(AnimState.IDLE);
            doStrafePure(target, 0.10);
        }
        if (tick - lastAttackTick >= NOOB_ATTACK_COOLDOWN) {
            attackTarget(target, HitType.SWEEP, tick);
            lastAttackTick = tick;
        }
    }

    // --- Average ---
    private void averageBehavior(Player target, double dist, long tick) {
        // Average closes in beyond 3.4 blocks, strafes at 0.13 inside, and draws each hit type
        // from chooseAverageHit.
        boolean ready = tick - lastAttackTick >= AVERAGE_ATTACK_COOLDOWN;
        faceTarget(target);

        if (dist > ATTACK_RANGE + 0.5) {
            navigateToPlayer(target);
            setAnimState(AnimState.WALKING);
        } else {
            stopNavigating();
            setAnimState(AnimState.ATTACKING);
            doStrafePure(target, 0.13);
        }

        if (ready) {
            HitType hit = chooseAverageHit();
            attackTarget(target, hit, tick);
            lastAttackTick = tick;
            nextHitType = planNextAverageHit(hit);
        }
    }

    // --- Pro: crits/sprint on cooldown recovery, pure strafe while waiting ---
    private void proBehavior(Player target, double dist, long tick) {
        // Pro gives a post-crit reposition priority until its timer ends, with SWEEP hits allowed
        // meanwhile. Beyond 3.4 blocks it paths in and still tries SWEEP hits. Inside that range
        // it strafes at 0.15 and alternates CRIT and SPRINT.
        boolean ready = tick - lastAttackTick >= PRO_ATTACK_COOLDOWN;
        faceTarget(target);

        if (repositioning) {
            repositionTimer--;
            doReposition(target);
            if (repositionTimer <= 0) repositioning = false;
            // Allow sweep hits while repositioning
            if (ready) { attackTarget(target, HitType.SWEEP, tick); lastAttackTick = tick; }
            return;
        }

        if (dist > ATTACK_RANGE + 0.5) {
            navigateToPlayer(target);
            setAnimState(AnimState.WALKING);
            if (ready) { attackTarget(target, HitType.SWEEP, tick); lastAttackTick = tick; }
            return;
        }

        // At range — stop pathfinder, use pure velocity strafe while waiting for cooldown
        stopNavigating();
        setAnimState(AnimState.ATTACKING);
        doStrafePure(target, 0.15);

        if (ready) {
            HitType hit = nextHitType;
            attackTarget(target, hit, tick);
            lastAttackTick = tick;
            nextHitType = planNextProHit(hit);
            // 35% of crits start an 8-update reposition angled about 70 degrees off the target
            // line, on the strafe side, with jitter from -10 to +9 degrees.
            if (hit == HitType.CRIT && random.nextInt(100) < 35) {
                repositioning   = true;
                repositionTimer = 8;
                repositionAngle = (strafeDir > 0 ? 70 : -70) + (random.nextInt(20) - 10);
            }
        }
    }

    // --- Insane: shield disabler before hits ---
    private void insaneBehavior(Player target, double dist, long tick) {
        // Insane follows Pro with faster strafing (0.17) and shorter repositions. It first breaks
        // a raised shield once shieldDisabledUntil has passed.
        boolean ready = tick - lastAttackTick >= INSANE_ATTACK_COOLDOWN;
        faceTarget(target);

        if (repositioning) {
            repositionTimer--;
            doReposition(target);
            if (repositionTimer <= 0) repositioning = false;
            if (ready) { attackTarget(target, HitType.SWEEP, tick); lastAttackTick = tick; }
            return;
        }

        if (dist > ATTACK_RANGE + 0.5) {
            navigateToPlayer(target);
            setAnimState(AnimState.WALKING);
            if (ready) { attackTarget(target, HitType.SWEEP, tick); lastAttackTick = tick; }
            return;
        }

        // At range — pure velocity strafe, pathfinder off
        stopNavigating();
        setAnimState(AnimState.ATTACKING);
        doStrafePure(target, 0.17);

        if (ready) {
            // A blocking target gets disableShield instead of a hit. That call stamps
            // lastAttackTick, so the next hit waits a full cooldown.
            boolean shieldUp = tick >= shieldDisabledUntil && target.isBlocking();
            if (shieldUp) {
                disableShield(target, tick);
            } else {
                HitType hit = nextHitType;
                attackTarget(target, hit, tick);
                lastAttackTick = tick;
                nextHitType = planNextProHit(hit);
                // 25% of crits start a 6-update reposition at about 65 degrees.
                if (hit == HitType.CRIT && random.nextInt(100) < 25) {
                    repositioning   = true;
                    repositionTimer = 6;
                    repositionAngle = (strafeDir > 0 ? 65 : -65) + (random.nextInt(20) - 10);
                }
            }
        }
    }

    // -------------------------------------------------------
    // Strafing — pure velocity only, NO pathfinder reset
    // Periodically switches direction and wraps toward target when drifting too far.
    // -------------------------------------------------------

    private void doStrafePure(Player target, double speed) {
        // Each call advances strafeTimer. After strafeSwitchTime calls, it flips the circling
        // direction and picks a new span of 12 to 27 calls.
        if (entity == null || npc == null) return;

        strafeTimer++;
        if (strafeTimer >= strafeSwitchTime) {
            strafeDir     = -strafeDir;
            strafeTimer   = 0;
            strafeSwitchTime = 12 + random.nextInt(16);
        }

        Vector toTarget = target.getLocation().toVector().subtract(entity.getLocation().toVector()).setY(0);
        if (toTarget.lengthSquared() < 0.001) return;
        double dist = toTarget.length();
        toTarget.normalize();

        // Strafe perpendicular
        Vector sideways = new Vector(-toTarget.getZ(), 0, toTarget.getX()).multiply(strafeDir * speed);

        // Keep ~2.6 blocks combat distance — closes if too far, backs up if too close
        double ideal = 2.6;
        // Radial correction is 0.22 per block away from 2.6, capped at 0.18. At 3.5 blocks, 0.198
        // is capped to 0.18 inward; at 2.0 blocks it is -0.132, which backs off.
        double correction = Math.max(-0.18, Math.min(0.18, (dist - ideal) * 0.22));
        Vector corrective = toTarget.clone().multiply(correction);

        // Bot separation — no crowding
        Vector sep = calcSeparation().multiply(0.20);
        // Sums the sideways, radial and one fifth of the separation vectors. Vertical velocity is
        // kept, so gravity and crit hops carry on.
        Vector vel = sideways.add(corrective).add(sep);

        Vector cur = npc.getEntity().getVelocity();
        npc.getEntity().setVelocity(vel.setY(cur.getY()));
    }

    private void doWTap(Player target) {
        if (entity == null || npc == null) return;
        velocityToward(target, 0.32);
    }

    // W-tap reposition with strafe (Pro/Insane post-hit separation)
    private void doReposition(Player target) {
        // Updates where repositionTimer is above 4 back straight away at 0.22, for example 7, 6
        // and 5 after Pro's start of 8. Later updates move along the target direction rotated by
        // repositionAngle, at 0.24 within 4.4 blocks and 0.20 beyond.
        if (entity == null || npc == null) return;
        Vector toTarget = target.getLocation().toVector().subtract(entity.getLocation().toVector()).setY(0);
        if (toTarget.lengthSquared() < 0.001) return;
        double dist = toTarget.length();
        toTarget.normalize();

        if (repositionTimer > 4) {
            // Brief W-tap away
            Vector away = toTarget.clone().multiply(-0.22);
            Vector cur = npc.getEntity().getVelocity();
            npc.getEntity().setVelocity(away.setY(cur.getY()));
        } else {
            // A 2D rotation of the unit vector to the target. At 70 degrees about a third of the
            // speed goes toward the target and the rest goes sideways.
            double ar = Math.toRadians(repositionAngle);
            double rx = toTarget.getX() * Math.cos(ar) - toTarget.getZ() * Math.sin(ar);
            double rz = toTarget.getX() * Math.sin(ar) + toTarget.getZ() * Math.cos(ar);
            Vector dir = new Vector(rx, 0, rz).normalize();
            double closingSpeed = dist < 4.4 ? 0.24 : 0.20;
            Vector cur = npc.getEntity().getVelocity();
            npc.getEntity().setVelocity(dir.multiply(closingSpeed).setY(cur.getY()));
        }
    }

    /**
     * O(n²) bot-separation force, cached for SEP_CACHE_CALLS calls to avoid per-tick cost
     * with high bot counts. Skips pairs > 10 blocks apart.
     */
    private Vector calcSeparation() {
        // Recomputes on every seventh call, and the 6 calls after a scan return the cached vector.
        // Only bots in the same world within 1.8 blocks count; exact overlaps are skipped because
        // they have no direction. At 0.9 blocks apart, strength is (1.8 - 0.9) / 1.8 = 0.5, scaled
        // by 0.25 to 0.125.
        if (separationCacheTimer > 0) { separationCacheTimer--; return cachedSeparation; }
        Vector push = new Vector(0, 0, 0);
        if (entity == null) { cachedSeparation = push; return push; }
        Location myLoc = entity.getLocation();
        for (PvPBot other : plugin.getBotManager().getAllBots()) {
            if (other == this || !other.isAlive() || other.getEntity() == null) continue;
            Location ol = other.getEntity().getLocation();
            if (!ol.getWorld().equals(myLoc.getWorld())) continue;
            double distSq = myLoc.distanceSquared(ol);
            // Skip bots too far away to need separation
            if (distSq > SEP_OUTER_SQ) continue;
            if (distSq >= SEP_RADIUS_SQ || distSq <= 1e-6) continue;
            double dist = Math.sqrt(distSq);
            Vector away = myLoc.toVector().subtract(ol.toVector()).setY(0).normalize();
            double strength = (1.8 - dist) / 1.8;
            // Scale push strength down to avoid twitchy behaviour
            away.multiply(strength * 0.25);
            push.add(away);
        }
        cachedSeparation = push;
        separationCacheTimer = SEP_CACHE_CALLS;
        return push;
    }

    // -------------------------------------------------------
    // Attack hit planning
    // -------------------------------------------------------

    private HitType chooseAverageHit() {
        int r = random.nextInt(10);
        if      (r < 4) return HitType.CRIT;    // 40%
        else if (r < 7) return HitType.SPRINT;   // 30%
        else            return HitType.SWEEP;     // 30%
    }

    /**
     * Picks one of the two hit types other than the last, with even odds.
     */
    private HitType planNextAverageHit(HitType last) {
        if (last == HitType.SWEEP) return random.nextBoolean() ? HitType.CRIT : HitType.SPRINT;
        if (last == HitType.CRIT)  return random.nextBoolean() ? HitType.SPRINT : HitType.SWEEP;
        return random.nextBoolean() ? HitType.CRIT : HitType.SWEEP;
    }

    private HitType planNextProHit(HitType last) {
        // Strict alternation: SPRINT after CRIT, and CRIT after anything else.
        return last == HitType.CRIT ? HitType.SPRINT : HitType.CRIT;
    }

    // -------------------------------------------------------
    // Attack execution
    // -------------------------------------------------------

    private void attackTarget(Player target, HitType hitType, long tick) {
        // Starts a swing of the chosen type. Beyond 3.9 blocks it does nothing, though callers
        // still stamp lastAttackTick. A target that is blocking takes no damage, and CRIT and
        // SPRINT hits land in a delayed task that rechecks both bot and target.
        if (entity == null) return;

        // Distance guard — bot must be close enough to actually hit
        double distNow = entity.getLocation().distance(target.getLocation());
        if (distNow > ATTACK_RANGE + 1.0) return;

        // Any swing ends the bot's own block.
        isBlocking  = false;
        lastSwingTick = tick;
        final double baseDmg = getBaseDamage();

        switch (hitType) {
            case CRIT -> {
                Vector toward = target.getLocation().toVector()
                    .subtract(entity.getLocation().toVector()).setY(0);
                if (toward.lengthSquared() > 0.001) toward.normalize().multiply(0.18);
                // CRIT nudges forward 0.18 and hops 0.42. The hit lands 4 ticks later at 1.5x base
                // damage, with knockback of 0.38 outward and 0.22 up.
                npc.getEntity().setVelocity(toward.setY(JUMP_VELOCITY));

                new BukkitRunnable() {
                    @Override public void run() {
                        if (dead || entity == null || entity.isDead()) return;
                        if (target.isDead() || !target.isOnline()) return;

                        entity.swingMainHand();

                        if (target.isBlocking()) {
                            // Shield: NO knockback, NO damage
                            return;
                        }

                        target.damage(baseDmg * 1.5, entity);
                        applyKnockback(target, 0.38, 0.22);
                        maybeRaiseShield(tick);
                    }
                }.runTaskLater(plugin, 4L);
            }
            case SPRINT -> {
                Vector lunge = target.getLocation().toVector()
                    .subtract(entity.getLocation().toVector()).setY(0);
                // SPRINT lunges 0.5 toward the target with a tiny lift. The hit lands 2 ticks
                // later at 1.2x base damage, with knockback of 0.32 outward and 0.18 up.
                if (lunge.lengthSquared() > 0.001)
                    npc.getEntity().setVelocity(lunge.normalize().multiply(0.50).setY(0.04));

                new BukkitRunnable() {
                    @Override public void run() {
                        if (dead || entity == null || entity.isDead()) return;
                        if (target.isDead() || !target.isOnline()) return;

                        entity.swingMainHand();

                        if (target.isBlocking()) {
                            // Shield: NO knockback, NO damage
                            return;
                        }

                        target.damage(baseDmg * 1.2, entity);
                        applyKnockback(target, 0.32, 0.18);
                        maybeRaiseShield(tick);
                    }
                }.runTaskLater(plugin, 2L);
            }
            case SWEEP -> {
                Vector cur = npc.getEntity().getVelocity();
                // SWEEP brakes the bot's own horizontal speed to 20% and hits at once for base
                // damage. The shield-raise chance is rolled even when the target blocks.
                npc.getEntity().setVelocity(new Vector(cur.getX() * 0.20, cur.getY(), cur.getZ() * 0.20));
                entity.swingMainHand();
                if (!target.isBlocking()) {
                    target.damage(baseDmg, entity);
                    applyKnockback(target, 0.25, 0.18);
                }
                maybeRaiseShield(tick);
            }
        }
    }

    /**
     * Weapon damage comes from the gear tier plus an enchant bonus. IRON with DECENT gives 6 + 5 =
     * 11, so a CRIT deals 16.5 and a mace slam 22. Any other tiers get 8 base and no bonus.
     */
    private double getBaseDamage() {
        double base = switch (config.getGearTier()) {
            case LEATHER -> 4; case GOLD -> 4; case IRON -> 6; case DIAMOND -> 7; default -> 8;
        };
        base = switch (config.getEnchantTier()) {
            case NORMAL -> base + 2; case DECENT -> base + 5; case RICH -> base + 5; default -> base;
        };
        return base;
    }

    /** Standard (diminished) knockback — shared cooldown per target. */
    private void applyKnockback(Player target, double horizontal, double vertical) {
        // No KB if the target is actively blocking
        if (target.isBlocking()) return;
        long now = target.getServer().getCurrentTick();
        // Drops the knockback when any bot knocked this player back within the last 8 ticks.
        // Otherwise it records this one and pushes the target horizontally away at the given
        // speed, with the given upward speed.
        Long last = KB_COOLDOWN.get(target.getUniqueId());
        if (last != null && now - last < KB_COOLDOWN_TICKS) return;
        KB_COOLDOWN.put(target.getUniqueId(), now);
        Vector kb = target.getLocation().toVector()
            .subtract(entity.getLocation().toVector()).setY(0);
        if (kb.lengthSquared() < 0.001) return;
        kb.normalize().multiply(horizontal).setY(vertical);
        target.setVelocity(kb);
    }

    /** Uncapped (full) knockback — ignores the shared cooldown; used for the Mace slam. */
    private void applyKnockbackUncapped(Player target, double horizontal, double vertical) {
        // No KB if the target is actively blocking
        if (target.isBlocking()) return;
        // Skips the cooldown check but still stamps the cooldown, so ordinary knockback from any
        // bot is held off for 8 ticks after a slam.
        KB_COOLDOWN.put(target.getUniqueId(), (long) target.getServer().getCurrentTick());
        Vector kb = target.getLocation().toVector()
            .subtract(entity.getLocation().toVector()).setY(0);
        if (kb.lengthSquared() < 0.001) return;
        kb.normalize().multiply(horizontal).setY(vertical);
        target.setVelocity(kb);
    }

    private void maybeRaiseShield(long tick) {
        if (config.getOffhandItem() != BotConfig.OffhandItem.SHIELD) return;
        if (entity == null) return;
        org.bukkit.inventory.EntityEquipment eq = entity.getEquipment();
        if (eq == null || eq.getItemInOffHand().getType() != Material.SHIELD) return;
        // Works only with a shield configured and actually held. 30% of swings set
        // shieldRaisedUntil 25 to 39 ticks ahead.
        if (random.nextInt(100) < 30) shieldRaisedUntil = tick + 25 + random.nextInt(15);
    }

    private void disableShield(Player target, long tick) {
        if (entity == null) return;
        org.bukkit.inventory.EntityEquipment eq = entity.getEquipment();
        if (eq == null) return;
        // Swaps in an iron axe now. One tick later it swings for 4 damage with knockback, blocks
        // further breaks for SHIELD_DISABLE_TICKS and puts back a clone of the item held before.
        ItemStack sword = eq.getItemInMainHand().clone();
        eq.setItemInMainHand(new ItemStack(Material.IRON_AXE));

        new BukkitRunnable() {
            @Override public void run() {
                if (dead || entity == null || entity.isDead()) return;
                entity.swingMainHand();
                target.damage(4.0, entity);
                applyKnockback(target, 0.30, 0.20);
                shieldDisabledUntil = tick + SHIELD_DISABLE_TICKS;
                eq.setItemInMainHand(sword);
            }
        }.runTaskLater(plugin, 1L);
        lastAttackTick = tick;
    }

    // -------------------------------------------------------
    // Eating
    // -------------------------------------------------------

    private void startEating() {
        // isEating guards against re-entry. Both special-attack flags are cleared and food goes in
        // the main hand. 30 ticks later health rises by the heal amount, capped at max health, and
        // the weapon is restored.
        if (entity == null || isEating) return;

        isEating = true;
        carterAttackPending = false;
        maceAttackPending   = false;
        setAnimState(AnimState.EATING);

        org.bukkit.inventory.EntityEquipment eq = entity.getEquipment();
        if (eq == null) { isEating = false; return; }

        // Determine the bot's proper weapon so we can restore it after eating
        ItemStack properWeapon;
        Material foodMat;
        double healAmount;

        if (config.isCustomKit()) {
            // Preserve the kit's actual weapon (mace, enchanted sword, etc.)
            var kit = plugin.getCustomKitRegistry().get(config.getCustomKitName());
            // Custom kits restore the kit's weapon, or a clone of the held item when the kit has
            // none, and eat the kit's food. Golden apples of either kind heal 16 HP (8 hearts),
            // and anything else heals 8 HP.
            properWeapon = kit != null && kit.getWeapon() != null
                ? kit.getWeapon()
                : eq.getItemInMainHand().clone();
            ItemStack kitFood = kit != null ? kit.getFood() : null;
            foodMat    = kitFood != null ? kitFood.getType() : Material.COOKED_BEEF;
            healAmount = kitFood != null && (
                kitFood.getType() == Material.GOLDEN_APPLE
                || kitFood.getType() == Material.ENCHANTED_GOLDEN_APPLE
            ) ? 16.0 : 8.0;
        } else {
            // Generated gear restores a freshly built mace or sword rather than whatever was held.
            properWeapon = config.isMace()
                ? GearBuilder.buildMace(config.getEnchantTier())
                : GearBuilder.buildSword(config.getGearTier(), config.getEnchantTier());
            foodMat    = config.usesGoldenApple() ? Material.GOLDEN_APPLE : Material.COOKED_BEEF;
            healAmount = config.usesGoldenApple() ? 16.0 : 8.0;
        }

        eq.setItemInMainHand(new ItemStack(foodMat));
        stopNavigating();

        new BukkitRunnable() {
            @Override public void run() {
                if (dead || entity == null || entity.isDead()) { isEating = false; return; }
                entity.setHealth(Math.min(entity.getMaxHealth(), entity.getHealth() + healAmount));
                if (eq != null) eq.setItemInMainHand(properWeapon);
                isEating = false; isHealing = false;
                setAnimState(AnimState.IDLE);
            }
        }.runTaskLater(plugin, EAT_DURATION_TICKS);
    }

    // -------------------------------------------------------
    // Mace special
    // -------------------------------------------------------

    private void startMaceLoop() {
        // 55% chance every 15 seconds
        maceTask = new BukkitRunnable() {
            // With 55% odds each run, leaps for a mace slam when a target is within 12 blocks and
            // no eating, totem freeze or special attack is in progress. The task cancels itself
            // once the bot is dead.
            @Override public void run() {
                if (dead || entity == null || entity.isDead()) { cancel(); return; }
                if (isEating || isRetotoming || maceAttackPending || carterAttackPending) return;
                if (random.nextInt(100) >= 55) return;
                Player target = findNearestTarget();
                if (target == null || entity.getLocation().distance(target.getLocation()) > 12) return;
                triggerMaceAttack(target);
            }
        }.runTaskTimer(plugin, CARTER_CHECK_TICKS, CARTER_CHECK_TICKS);
    }

    /**
     * Leaps straight up at 0.8 to 1.4. 10 ticks later, if the target is within 6 blocks, it swaps
     * in a mace and hits for 2x base damage with uncapped knockback of 0.8 outward and 1.2 up.
     * After 5 more ticks it restores the saved item and clears the flag. Dying or leaving range
     * clears the flag with no hit.
     */
    private void triggerMaceAttack(Player target) {
        if (maceAttackPending || entity == null) return;
        maceAttackPending = true;

        org.bukkit.inventory.EntityEquipment eq = entity.getEquipment();
        if (eq == null) { maceAttackPending = false; return; }
        ItemStack savedMain = eq.getItemInMainHand().clone();

        entity.getWorld().spawnParticle(Particle.GUST, entity.getLocation().add(0, 0.5, 0), 5, 0.2, 0.2, 0.2, 0.05);
        npc.getEntity().setVelocity(new Vector(0, 0.8 + random.nextDouble() * 0.6, 0));

        new BukkitRunnable() {
            @Override public void run() {
                if (dead || entity == null || entity.isDead()) { maceAttackPending = false; return; }
                if (entity.getLocation().distance(target.getLocation()) > 6) { maceAttackPending = false; return; }
                eq.setItemInMainHand(GearBuilder.buildMace(config.getEnchantTier()));
                faceTarget(target);
                entity.swingMainHand();
                if (!target.isBlocking()) {
                    target.damage(getBaseDamage() * 2.0, entity);
                    applyKnockbackUncapped(target, 0.80, 1.2);
                }
                new BukkitRunnable() {
                    @Override public void run() {
                        if (!dead && eq != null) eq.setItemInMainHand(savedMain);
                        maceAttackPending = false;
                    }
                }.runTaskLater(plugin, 5L);
            }
        }.runTaskLater(plugin, 10L);
    }

    // -------------------------------------------------------
    // Carter special
    // -------------------------------------------------------

    private void startCarterLoop() {
        // 55% chance every 15 seconds
        carterTask = new BukkitRunnable() {
            // Same 55% roll as the mace loop, but with a 40-block reach; the config picks the HT
            // or LT variant.
            @Override public void run() {
                if (dead || entity == null || entity.isDead()) { cancel(); return; }
                if (isEating || carterAttackPending || maceAttackPending) return;
                if (random.nextInt(100) >= 55) return;
                Player target = findNearestTarget();
                if (target == null || entity.getLocation().distance(target.getLocation()) > 40) return;
                if (config.isHTCarter()) triggerHTCarterAttack(target);
                else triggerLTCarterAttack(target);
            }
        }.runTaskTimer(plugin, CARTER_CHECK_TICKS, CARTER_CHECK_TICKS);
    }

    /**
     * HT variant: sends an explosive minecart toward the target at 0.55. 30 ticks later the bot
     * switches to a crossbow and arrows, fires a burning arrow along its look direction and
     * detonates the cart directly. Both hands are restored 5 ticks after that.
     */
    private void triggerHTCarterAttack(Player target) {
        if (carterAttackPending || entity == null) return;
        carterAttackPending = true;

        org.bukkit.inventory.EntityEquipment eq = entity.getEquipment();
        if (eq == null) { carterAttackPending = false; return; }

        ItemStack savedMain = eq.getItemInMainHand().clone();
        ItemStack savedOff  = eq.getItemInOffHand().clone();

        // The cart spawns 1.5 blocks along the bot's horizontal facing, 0.3 above its feet.
        Location spawnLoc = entity.getLocation().clone().add(
            entity.getLocation().getDirection().setY(0).normalize().multiply(1.5)
        );
        spawnLoc.setY(entity.getLocation().getY() + 0.3);
        ExplosiveMinecart cart = spawnLoc.getWorld().spawn(spawnLoc, ExplosiveMinecart.class);
        // Y is set to 0.15 before normalising, so the lift's share of the speed shrinks as the
        // target gets farther away.
        cart.setVelocity(target.getLocation().toVector().subtract(spawnLoc.toVector()).setY(0.15).normalize().multiply(0.55));

        new BukkitRunnable() {
            @Override public void run() {
                // If the bot died in the meantime, the cart is removed without exploding.
                if (dead || entity == null || entity.isDead()) {
                    if (!cart.isDead()) cart.remove();
                    carterAttackPending = false; return;
                }
                eq.setItemInMainHand(GearBuilder.buildCrossbow());
                eq.setItemInOffHand(new ItemStack(Material.ARROW, 16));
                faceTarget(target);
                entity.swingMainHand();
                Arrow arrow = entity.getWorld().spawnArrow(
                    entity.getEyeLocation(), entity.getLocation().getDirection(), 2.5f, 1.0f);
                arrow.setShooter(entity); arrow.setFireTicks(100);
                if (!cart.isDead()) cart.explode();
                new BukkitRunnable() {
                    @Override public void run() {
                        if (!dead && eq != null) { eq.setItemInMainHand(savedMain); eq.setItemInOffHand(savedOff); }
                        carterAttackPending = false;
                    }
                }.runTaskLater(plugin, 5L);
            }
        }.runTaskLater(plugin, 30L);
    }

    /**
     * LT variant: a slower cart at 0.40. 35 ticks later the bot fires a burning arrow aimed at the
     * cart itself and detonates the cart 12 ticks after that if it still exists. Both hands are
     * restored 8 ticks after the shot.
     */
    private void triggerLTCarterAttack(Player target) {
        if (carterAttackPending || entity == null) return;
        carterAttackPending = true;

        org.bukkit.inventory.EntityEquipment eq = entity.getEquipment();
        if (eq == null) { carterAttackPending = false; return; }

        ItemStack savedMain = eq.getItemInMainHand().clone();
        ItemStack savedOff  = eq.getItemInOffHand().clone();

        Location spawnLoc = entity.getLocation().clone().add(
            entity.getLocation().getDirection().setY(0).normalize().multiply(1.5)
        );
        spawnLoc.setY(entity.getLocation().getY() + 0.3);
        ExplosiveMinecart cart = spawnLoc.getWorld().spawn(spawnLoc, ExplosiveMinecart.class);
        cart.setVelocity(target.getLocation().toVector().subtract(spawnLoc.toVector()).setY(0.1).normalize().multiply(0.40));

        new BukkitRunnable() {
            @Override public void run() {
                if (dead || entity == null || entity.isDead()) {
                    if (!cart.isDead()) cart.remove(); carterAttackPending = false; return;
                }
                eq.setItemInMainHand(GearBuilder.buildFlameBow());
                eq.setItemInOffHand(new ItemStack(Material.ARROW, 16));
                faceTarget(target);
                entity.swingMainHand();
                if (!cart.isDead()) {
                    Vector aim = cart.getLocation().toVector().subtract(entity.getEyeLocation().toVector()).normalize();
                    Arrow arrow = entity.getWorld().spawnArrow(entity.getEyeLocation(), aim, 2.0f, 0.5f);
                    arrow.setShooter(entity); arrow.setFireTicks(Integer.MAX_VALUE);
                    new BukkitRunnable() {
                        @Override public void run() { if (!cart.isDead()) cart.explode(); }
                    }.runTaskLater(plugin, 12L);
                }
                new BukkitRunnable() {
                    @Override public void run() {
                        if (!dead && eq != null) { eq.setItemInMainHand(savedMain); eq.setItemInOffHand(savedOff); }
                        carterAttackPending = false;
                    }
                }.runTaskLater(plugin, 8L);
            }
        }.runTaskLater(plugin, 35L);
    }

    // -------------------------------------------------------
    // Cleanup
    // -------------------------------------------------------

    private void destroyNPC() {
        // Despawns and deregisters the NPC, then nulls it so later calls return early.
        if (npc == null) return;
        if (npc.isSpawned()) npc.despawn();
        CitizensAPI.getNPCRegistry().deregister(npc);
        npc = null;
    }

    /**
     * Full teardown. It marks the bot dead so delayed tasks stop, unregisters its listeners,
     * cancels the three repeating tasks, removes the stand and NPC, and posts a leave message.
     */
    public void remove() {
        dead = true;
        HandlerList.unregisterAll(this);
        if (aiTask != null) aiTask.cancel();
        if (maceTask != null) maceTask.cancel();
        if (carterTask != null) carterTask.cancel();
        if (displayStand != null && !displayStand.isDead()) displayStand.remove();
        destroyNPC();
        removeFromTabList();
    }

    /**
     * Same teardown as remove, except it does not hide the NPC from the tab list or broadcast a
     * leave message.
     */
    public void removeQuiet() {
        dead = true;
        HandlerList.unregisterAll(this);
        if (aiTask != null) aiTask.cancel();
        if (maceTask != null) maceTask.cancel();
        if (carterTask != null) carterTask.cancel();
        if (displayStand != null && !displayStand.isDead()) displayStand.remove();
        destroyNPC();
    }

    /** Prunes KB cooldown entries older than 200 ticks. */
    public static void cleanKbCooldown(long currentTick) {
        // Removes knockback stamps older than 200 ticks, so the static map does not keep an entry
        // for every player ever hit. The caller supplies the current tick.
        KB_COOLDOWN.entrySet().removeIf(e -> currentTick - e.getValue() > 200L);
    }

    // -------------------------------------------------------
    // Accessors
    // -------------------------------------------------------

    public String getName()       { return config.getName(); }
    /**
     * True only while the bot is not marked dead and its entity exists, is alive and is valid.
     * Other bots check this to skip this one in targeting and separation.
     */
    public boolean isAlive()      { return !dead && entity != null && !entity.isDead() && entity.isValid(); }
    public Player getEntity()     { return entity; }
    public BotConfig getConfig()  { return config; }
}
