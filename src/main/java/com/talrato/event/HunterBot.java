/*
 * Runs one hostile player-shaped Citizens NPC that chases the nearest player in its world, hits
 * them in melee, digs through blocks in its way and gains a gear level every two to five minutes.
 * The constructor spawns the NPC, and a polling task waits for its Player body, then equips it
 * through applyLevel, registers the death listener and starts the AI and mining timers. On death
 * the current level's gear is dropped, the level falls by one, and five seconds later the NPC is
 * destroyed and spawned again near the nearest player, repeating the same ready path. remove()
 * sets the removed flag that every task checks, cancels timers, unregisters the listener and
 * destroys the NPC; level is the shared state behind gear, damage and pickaxe choice.
 */
package com.talrato.event;

import com.talrato.TalraToPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.trait.trait.Equipment;
import net.citizensnpcs.trait.SkinTrait;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class HunterBot implements Listener {

    // ── Tuning ────────────────────────────────────────────────────────────────
    private static final int    UPGRADE_INTERVAL_MIN = 20 * 120;
    /**
     * Both bounds are server ticks at 20 per second and serve only as the range of the random draw
     * for the next upgrade, so widening them lengthens the wait between tiers.
     */
    private static final int    UPGRADE_INTERVAL_MAX = 20 * 300;
    /**
     * 100 ticks, matching the "5 seconds" in the death broadcast; changing one means changing the
     * other.
     */
    private static final int    RESPAWN_DELAY        = 20 * 5;
    private static final int    MINE_RANGE           = 3;

    /**
     * Passed as the texture value to setSkinPersistent with an empty signature on every spawn.
     */
    private static final String STEVE_TEXTURE =
            "ewogICJ0aW1lc3RhbXAiIDogMTcxNDUyNDgwMDAwMCwKICAicHJvZmlsZUlkIiA6ICI4NjY3YmE3MWI4NWE0MDA0YWY1NGE5OTBjNGM0MDYzIiwKICAicHJvZmlsZU5hbWUiIDogInN0ZXZlIiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzFhNGFmNzE4NzNiZGQzMTc3OTdjZTkxNTIzMzI5MGU5ZTFiMjVkM2VhNjIwZGZiZDZiNWI3ODhkMzQ2YzAiCiAgICB9CiAgfQp9";

    private final TalraToPlugin plugin;
    private final String   name;
    /**
     * Cloned position of the initial target at construction time, so later moves of that player do
     * not shift it; used as the respawn point only when no player can be found.
     */
    private final Location spawnLocation;

    // ── State ─────────────────────────────────────────────────────────────────
    private int    level;
    /**
     * A new NPC is created on each spawn; null between destroyNPC and the next spawnNPC.
     */
    private NPC    npc;
    /**
     * The NPC's Player body, set only by the ready-polling task and cleared by destroyNPC; most
     * methods return early while it is null.
     */
    private Player entity;
    /**
     * Stops onDeath from handling the same body twice; reset by the respawn task just before
     * spawning again.
     */
    private boolean dead    = false;
    /**
     * Set once by remove() and never cleared; every scheduled task checks it and stops.
     */
    private boolean removed = false;

    /**
     * aiTask and mineTask are cancelled before being replaced, so a respawn does not leave two
     * timers driving one bot.
     */
    private BukkitTask aiTask;
    private BukkitTask upgradeTask;
    private BukkitTask mineTask;

    private final Random random = new Random();
    /**
     * Ticks counted since the last upgrade; spawnNPC does not reset it, so progress towards the
     * next upgrade carries across deaths.
     */
    private int upgradeTimer = 0;
    private int nextUpgrade;

    /**
     * initialTarget only supplies the spawn position; isAlive stays false until the polling task
     * in spawnNPC finds the NPC's body.
     */
    public HunterBot(TalraToPlugin plugin, String name, Player initialTarget, int startLevel) {
        this.plugin        = plugin;
        this.name          = name;
        this.spawnLocation = initialTarget.getLocation().clone();
        this.level         = startLevel;
        // The timer counts ticks, 10 per AI run. nextInt(3600) gives 2400..5999 ticks, so the first
        // upgrade comes after 2 to 5 minutes.
        this.nextUpgrade   = UPGRADE_INTERVAL_MIN + random.nextInt(UPGRADE_INTERVAL_MAX - UPGRADE_INTERVAL_MIN);
        spawnNPC(spawnLocation);
    }

    // ── Target acquisition ────────────────────────────────────────────────────

    private Player findNearestPlayer() {
        // Without a body there is no world to search, so this returns null; the respawn task
        // therefore has to call it before destroyNPC clears entity.
        if (entity == null) return null;
        Player nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (Player p : entity.getWorld().getPlayers()) {
            if (!p.isOnline() || p.isDead() || p.getGameMode() == GameMode.SPECTATOR) continue;
            if (p.getEntityId() == entity.getEntityId()) continue; // never target self
            // Squared distances give the same order as real ones without a square root; on equal
            // distance the first player found is kept.
            double d = entity.getLocation().distanceSquared(p.getLocation());
            if (d < nearestDist) { nearestDist = d; nearest = p; }
        }
        return nearest;
    }

    // ── NPC spawn ─────────────────────────────────────────────────────────────

    private void spawnNPC(Location loc) {
        // Each call registers a new NPC under the bot's name; destroyNPC deregisters the previous
        // one before a respawn calls this again.
        npc = CitizensAPI.getNPCRegistry().createNPC(EntityType.PLAYER, name);
        // An unprotected NPC can be damaged and killed, which the death and respawn cycle needs.
        npc.setProtected(false);
        npc.data().set(NPC.Metadata.NAMEPLATE_VISIBLE, true);
        npc.data().set(NPC.Metadata.COLLIDABLE, true);
        // With vanilla AI off, movement comes only from the navigator and the velocity pushes set
        // in the AI task.
        npc.data().set(NPC.Metadata.USE_MINECRAFT_AI, false);

        SkinTrait skin = npc.getOrAddTrait(SkinTrait.class);
        skin.setSkinPersistent(name, "", STEVE_TEXTURE);

        // Default parameters; while chasing, the AI task overrides them with faster local
        // parameters. No stuck action is set and the path range is 128 blocks.
        npc.getNavigator().getDefaultParameters()
                .speedModifier(1.4f)
                .avoidWater(false)
                .stuckAction(null)
                .useNewPathfinder(true)
                .distanceMargin(0.3)
                .range(128);

        // The Player body may not exist right after spawn, so setup waits in the polling task
        // below.
        npc.spawn(loc);

        // Polls from tick 5 every 3 ticks; after 60 failed tries (about tick 185, roughly 9
        // seconds) it gives up and only logs.
        new BukkitRunnable() {
            int attempts = 0;
            @Override public void run() {
                if (removed) { cancel(); return; }
                if (++attempts > 60) {
                    cancel();
                    plugin.getLogger().warning("HunterBot " + name + " never became ready.");
                    return;
                }
                if (npc == null || !npc.isSpawned()) return;
                if (!(npc.getEntity() instanceof Player p)) return;

                entity = p;
                // The body is made damageable and subject to gravity before gear and AI start.
                entity.setInvulnerable(false);
                entity.setGravity(true);

                // Gear goes on before the listener and timers, so the first attack already uses
                // this level's equipment.
                applyLevel(level);
                // The listener is registered only once entity is set, because onDeath compares
                // against it. A respawn unregisters the earlier spawn's registration first.
                HandlerList.unregisterAll(HunterBot.this);
                plugin.getServer().getPluginManager().registerEvents(HunterBot.this, plugin);

                // Tab-list name shown with a red skull mark before the bot's name.
                entity.playerListName(Component.text(ChatColor.RED + "\u2620 " + ChatColor.WHITE + name));
                // Makes the new body visible to every player online now; remove() hides a body the
                // same way.
                for (Player online : Bukkit.getOnlinePlayers()) {
                    online.showPlayer(plugin, entity);
                }
                Bukkit.broadcastMessage(ChatColor.RED + "\u2620 " + name + " joined the hunt!");

                // Both starters cancel any earlier timer of their kind first, so calling them on
                // every spawn leaves one of each.
                startAI();
                startMining();
                // Stops polling once setup has run; without this the whole setup would repeat
                // every 3 ticks.
                cancel();
            }
        }.runTaskTimer(plugin, 5L, 3L);
    }

    // ── Gear application ──────────────────────────────────────────────────────

    private void applyLevel(int lvl) {
        // Does nothing until the body exists. All six slots are emptied first so dropping to a
        // lower tier does not keep pieces from a higher one.
        if (entity == null || npc == null) return;
        Equipment trait = npc.getOrAddTrait(Equipment.class);

        trait.set(Equipment.EquipmentSlot.HELMET,     null);
        trait.set(Equipment.EquipmentSlot.CHESTPLATE, null);
        trait.set(Equipment.EquipmentSlot.LEGGINGS,   null);
        trait.set(Equipment.EquipmentSlot.BOOTS,      null);
        trait.set(Equipment.EquipmentSlot.HAND,       null);
        trait.set(Equipment.EquipmentSlot.OFF_HAND,   null);

        // Level 6 and up carry 8 golden apples, lower levels 32 cooked beef; the off hand is
        // filled after the switch so no tier overwrites it.
        ItemStack food = lvl >= 6 ? new ItemStack(Material.GOLDEN_APPLE, 8)
                                   : new ItemStack(Material.COOKED_BEEF, 32);

        // Tiers 0 to 9 are explicit; any other value, such as 10 or above, takes the default
        // netherite set with enchantments.
        switch (lvl) {
            case 0 -> { /* deliberately empty -- easiest tier */ }
            case 1 -> trait.set(Equipment.EquipmentSlot.HAND, new ItemStack(Material.STONE_SWORD));
            case 2 -> trait.set(Equipment.EquipmentSlot.HAND, new ItemStack(Material.IRON_SWORD));
            case 3 -> {
                trait.set(Equipment.EquipmentSlot.HELMET, dyeLeather(Material.LEATHER_HELMET, Color.ORANGE));
                trait.set(Equipment.EquipmentSlot.CHESTPLATE, dyeLeather(Material.LEATHER_CHESTPLATE, Color.ORANGE));
                trait.set(Equipment.EquipmentSlot.LEGGINGS, dyeLeather(Material.LEATHER_LEGGINGS, Color.ORANGE));
                trait.set(Equipment.EquipmentSlot.BOOTS, dyeLeather(Material.LEATHER_BOOTS, Color.ORANGE));
                trait.set(Equipment.EquipmentSlot.HAND, new ItemStack(Material.IRON_SWORD));
            }
            case 4 -> {
                trait.set(Equipment.EquipmentSlot.HELMET, dyeLeather(Material.LEATHER_HELMET, Color.ORANGE));
                trait.set(Equipment.EquipmentSlot.CHESTPLATE, dyeLeather(Material.LEATHER_CHESTPLATE, Color.ORANGE));
                trait.set(Equipment.EquipmentSlot.LEGGINGS, dyeLeather(Material.LEATHER_LEGGINGS, Color.ORANGE));
                trait.set(Equipment.EquipmentSlot.BOOTS, dyeLeather(Material.LEATHER_BOOTS, Color.ORANGE));
                trait.set(Equipment.EquipmentSlot.HAND, new ItemStack(Material.DIAMOND_SWORD));
            }
            case 5 -> {
                trait.set(Equipment.EquipmentSlot.HELMET, new ItemStack(Material.IRON_HELMET));
                trait.set(Equipment.EquipmentSlot.CHESTPLATE, new ItemStack(Material.IRON_CHESTPLATE));
                trait.set(Equipment.EquipmentSlot.LEGGINGS, new ItemStack(Material.IRON_LEGGINGS));
                trait.set(Equipment.EquipmentSlot.BOOTS, new ItemStack(Material.IRON_BOOTS));
                trait.set(Equipment.EquipmentSlot.HAND, new ItemStack(Material.DIAMOND_SWORD));
            }
            case 6 -> {
                trait.set(Equipment.EquipmentSlot.HELMET, enchant(new ItemStack(Material.IRON_HELMET), Enchantment.PROTECTION, 1));
                trait.set(Equipment.EquipmentSlot.CHESTPLATE, enchant(new ItemStack(Material.IRON_CHESTPLATE), Enchantment.PROTECTION, 1));
                trait.set(Equipment.EquipmentSlot.LEGGINGS, enchant(new ItemStack(Material.IRON_LEGGINGS), Enchantment.PROTECTION, 1));
                trait.set(Equipment.EquipmentSlot.BOOTS, enchant(new ItemStack(Material.IRON_BOOTS), Enchantment.PROTECTION, 1));
                trait.set(Equipment.EquipmentSlot.HAND, enchant(new ItemStack(Material.DIAMOND_SWORD), Enchantment.SHARPNESS, 1));
            }
            case 7 -> {
                trait.set(Equipment.EquipmentSlot.HELMET, new ItemStack(Material.DIAMOND_HELMET));
                trait.set(Equipment.EquipmentSlot.CHESTPLATE, new ItemStack(Material.DIAMOND_CHESTPLATE));
                trait.set(Equipment.EquipmentSlot.LEGGINGS, new ItemStack(Material.DIAMOND_LEGGINGS));
                trait.set(Equipment.EquipmentSlot.BOOTS, new ItemStack(Material.DIAMOND_BOOTS));
                trait.set(Equipment.EquipmentSlot.HAND, enchant(new ItemStack(Material.DIAMOND_SWORD), Enchantment.SHARPNESS, 2));
            }
            case 8 -> {
                trait.set(Equipment.EquipmentSlot.HELMET, enchant(new ItemStack(Material.DIAMOND_HELMET), Enchantment.PROTECTION, 1));
                trait.set(Equipment.EquipmentSlot.CHESTPLATE, enchant(new ItemStack(Material.DIAMOND_CHESTPLATE), Enchantment.PROTECTION, 1));
                trait.set(Equipment.EquipmentSlot.LEGGINGS, enchant(new ItemStack(Material.DIAMOND_LEGGINGS), Enchantment.PROTECTION, 1));
                trait.set(Equipment.EquipmentSlot.BOOTS, enchant(new ItemStack(Material.DIAMOND_BOOTS), Enchantment.PROTECTION, 1));
                trait.set(Equipment.EquipmentSlot.HAND, new ItemStack(Material.NETHERITE_SWORD));
            }
            case 9 -> {
                trait.set(Equipment.EquipmentSlot.HELMET, new ItemStack(Material.NETHERITE_HELMET));
                trait.set(Equipment.EquipmentSlot.CHESTPLATE, new ItemStack(Material.NETHERITE_CHESTPLATE));
                trait.set(Equipment.EquipmentSlot.LEGGINGS, new ItemStack(Material.NETHERITE_LEGGINGS));
                trait.set(Equipment.EquipmentSlot.BOOTS, new ItemStack(Material.NETHERITE_BOOTS));
                trait.set(Equipment.EquipmentSlot.HAND, enchant(new ItemStack(Material.NETHERITE_SWORD), Enchantment.SHARPNESS, 1));
            }
            default -> {
                trait.set(Equipment.EquipmentSlot.HELMET, enchant(new ItemStack(Material.NETHERITE_HELMET), Enchantment.PROTECTION, 1));
                trait.set(Equipment.EquipmentSlot.CHESTPLATE, enchant(new ItemStack(Material.NETHERITE_CHESTPLATE), Enchantment.PROTECTION, 1));
                trait.set(Equipment.EquipmentSlot.LEGGINGS, enchant(new ItemStack(Material.NETHERITE_LEGGINGS), Enchantment.PROTECTION, 1));
                trait.set(Equipment.EquipmentSlot.BOOTS, enchant(new ItemStack(Material.NETHERITE_BOOTS), Enchantment.PROTECTION, 1));
                trait.set(Equipment.EquipmentSlot.HAND, enchant(new ItemStack(Material.NETHERITE_SWORD), Enchantment.SHARPNESS, 2));
            }
        }

        trait.set(Equipment.EquipmentSlot.OFF_HAND, food);
    }

    // ── Death ─────────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent event) {
        if (dead || entity == null || event.getEntity() != entity) return;
        dead = true;

        // Vanilla drops and experience are cleared and replaced by the gear list for the level the
        // bot died at.
        event.getDrops().clear();
        event.setDroppedExp(0);
        Location dropLoc = entity.getLocation().clone();
        // Gear is dropped before the level is lowered, so the drop matches what the bot wore:
        // dying at level 5 drops iron armour and a diamond sword.
        dropLevelGear(dropLoc, level);

        // The announced level uses the same floor at 0 as the decrement below: level 3 announces
        // 2, level 0 announces 0.
        Bukkit.broadcastMessage(ChatColor.RED + "\u2620 " + name + ChatColor.YELLOW +
                " was killed! Degrading to level " + Math.max(0, level - 1) +
                " and respawning in 5 seconds...");

        if (level > 0) level--;

        // The respawn spot is taken from the nearest player before destroyNPC runs, because
        // findNearestPlayer needs the old body to know the world.
        new BukkitRunnable() {
            @Override public void run() {
                if (removed) return;
                Player respawnTarget = findNearestPlayer();
                Location respawnLoc  = respawnTarget != null
                        ? respawnTarget.getLocation()
                        : spawnLocation;

                destroyNPC();
                // Cleared before spawning so the next body's death is handled.
                dead = false;
                spawnNPC(respawnLoc);
            }
        }.runTaskLater(plugin, RESPAWN_DELAY);
    }

    /**
     * Skips dropping when the location has no world; dropItemNaturally scatters each stack
     * slightly around the spot.
     */
    private void dropLevelGear(Location loc, int lvl) {
        World w = loc.getWorld();
        if (w == null) return;
        for (ItemStack item : getLevelGear(lvl)) {
            w.dropItemNaturally(loc, item);
        }
    }

    /**
     * Mirrors the tiers in applyLevel so a kill drops what the bot wore. Food is always first; the
     * default branch adds armour and sword only from level 10, so any other level outside 0 to 9
     * drops just the food.
     */
    private List<ItemStack> getLevelGear(int lvl) {
        List<ItemStack> items = new ArrayList<>();
        ItemStack food = lvl >= 6 ? new ItemStack(Material.GOLDEN_APPLE, 8) : new ItemStack(Material.COOKED_BEEF, 32);
        items.add(food);
        switch (lvl) {
            case 0 -> {}
            case 1 -> items.add(new ItemStack(Material.STONE_SWORD));
            case 2 -> items.add(new ItemStack(Material.IRON_SWORD));
            case 3 -> { addLeatherSet(items); items.add(new ItemStack(Material.IRON_SWORD)); }
            case 4 -> { addLeatherSet(items); items.add(new ItemStack(Material.DIAMOND_SWORD)); }
            case 5 -> { addArmorSet(items, Material.IRON_HELMET, Material.IRON_CHESTPLATE, Material.IRON_LEGGINGS, Material.IRON_BOOTS, 0); items.add(new ItemStack(Material.DIAMOND_SWORD)); }
            case 6 -> { addArmorSet(items, Material.IRON_HELMET, Material.IRON_CHESTPLATE, Material.IRON_LEGGINGS, Material.IRON_BOOTS, 1); items.add(enchant(new ItemStack(Material.DIAMOND_SWORD), Enchantment.SHARPNESS, 1)); }
            case 7 -> { addArmorSet(items, Material.DIAMOND_HELMET, Material.DIAMOND_CHESTPLATE, Material.DIAMOND_LEGGINGS, Material.DIAMOND_BOOTS, 0); items.add(enchant(new ItemStack(Material.DIAMOND_SWORD), Enchantment.SHARPNESS, 2)); }
            case 8 -> { addArmorSet(items, Material.DIAMOND_HELMET, Material.DIAMOND_CHESTPLATE, Material.DIAMOND_LEGGINGS, Material.DIAMOND_BOOTS, 1); items.add(new ItemStack(Material.NETHERITE_SWORD)); }
            case 9 -> { addArmorSet(items, Material.NETHERITE_HELMET, Material.NETHERITE_CHESTPLATE, Material.NETHERITE_LEGGINGS, Material.NETHERITE_BOOTS, 0); items.add(enchant(new ItemStack(Material.NETHERITE_SWORD), Enchantment.SHARPNESS, 1)); }
            default -> { if (lvl >= 10) { addArmorSet(items, Material.NETHERITE_HELMET, Material.NETHERITE_CHESTPLATE, Material.NETHERITE_LEGGINGS, Material.NETHERITE_BOOTS, 1); items.add(enchant(new ItemStack(Material.NETHERITE_SWORD), Enchantment.SHARPNESS, 2)); } }
        }
        return items;
    }

    private void addLeatherSet(List<ItemStack> items) {
        items.add(dyeLeather(Material.LEATHER_HELMET,      Color.ORANGE));
        items.add(dyeLeather(Material.LEATHER_CHESTPLATE,  Color.ORANGE));
        items.add(dyeLeather(Material.LEATHER_LEGGINGS,    Color.ORANGE));
        items.add(dyeLeather(Material.LEATHER_BOOTS,       Color.ORANGE));
    }

    /**
     * A prot of 0 gives plain pieces; any higher value gives each of the four pieces Protection at
     * that level.
     */
    private void addArmorSet(List<ItemStack> items, Material helmet, Material chestplate, Material leggings, Material boots, int prot) {
        items.add(prot > 0 ? enchant(new ItemStack(helmet), Enchantment.PROTECTION, prot) : new ItemStack(helmet));
        items.add(prot > 0 ? enchant(new ItemStack(chestplate), Enchantment.PROTECTION, prot) : new ItemStack(chestplate));
        items.add(prot > 0 ? enchant(new ItemStack(leggings), Enchantment.PROTECTION, prot) : new ItemStack(leggings));
        items.add(prot > 0 ? enchant(new ItemStack(boots), Enchantment.PROTECTION, prot) : new ItemStack(boots));
    }

    // ── AI: chase + melee attack + level upgrades ──────────────────────────────

    private void startAI() {
        // Runs from tick 1 every 10 ticks. Each run may upgrade the level, then turns to face the
        // nearest player, then either chases (beyond 2.5 blocks) or strikes.
        if (aiTask     != null) aiTask.cancel();
        aiTask = new BukkitRunnable() {
            @Override public void run() {
                // The task ends with its body; the next spawn starts a fresh one through the ready
                // path.
                if (removed || entity == null || entity.isDead()) { cancel(); return; }

                if (!entity.hasGravity()) {
                    entity.setGravity(true);
                }

                upgradeTimer += 10; // the AI runs every 10 ticks
                // Example: with nextUpgrade 3000 the check passes on the 300th run; the timer
                // restarts at 0 with a new random interval and the level goes up by one.
                if (upgradeTimer >= nextUpgrade) {
                    upgradeTimer = 0;
                    nextUpgrade  = UPGRADE_INTERVAL_MIN + random.nextInt(UPGRADE_INTERVAL_MAX - UPGRADE_INTERVAL_MIN);
                    level++;
                    // Re-equips at once so the upgrade is visible and used in the same run.
                    applyLevel(level);
                    Bukkit.broadcastMessage(ChatColor.RED + "\u2620 " + name +
                            ChatColor.YELLOW + " upgraded to level " + level + "!");
                }

                // The target is picked again every run, so the bot switches to whoever is nearest
                // now.
                Player currentTarget = findNearestPlayer();
                if (currentTarget == null) return;

                double distSq = entity.getLocation().distanceSquared(currentTarget.getLocation());
                double dist   = Math.sqrt(distSq);

                // Eye to eye, so the pitch follows height differences as well as horizontal
                // direction.
                Vector dir = currentTarget.getEyeLocation().toVector()
                        .subtract(entity.getEyeLocation().toVector());
                // A near-zero vector (the two eyes at the same point) cannot be normalised, so the
                // rotation is left unchanged.
                if (dir.lengthSquared() > 0.001) {
                    dir.normalize();
                    // Yaw uses the game's convention: a target due south (+Z) gives 0°, due east
                    // (+X) gives atan2(-1, 0) = -90°.
                    float  yaw   = (float) Math.toDegrees(Math.atan2(-dir.getX(), dir.getZ()));
                    // Y is clamped into asin's domain; a target above gives negative pitch, e.g. y
                    // = 0.5 gives -30°, looking up.
                    float  pitch = (float) Math.toDegrees(-Math.asin(Math.max(-1, Math.min(1, dir.getY()))));
                    entity.setRotation(yaw, pitch);
                }

                // 2.5 blocks is the melee reach; beyond it the bot moves, within it the bot hits.
                if (dist > 2.5) {
                    // Loading the target's chunk keeps the path ahead from ending in unloaded
                    // terrain.
                    currentTarget.getChunk().load(true);

                    // Past 80 blocks the bot teleports to a random offset of -4 to 3 on X and Z
                    // around the target, one block above the highest block there, and skips the
                    // chase for this run.
                    if (dist > 80) {
                        Location tp = currentTarget.getLocation().clone()
                                .add(random.nextInt(8) - 4, 0, random.nextInt(8) - 4);
                        tp.setY(currentTarget.getWorld().getHighestBlockYAt(tp) + 1);
                        entity.teleport(tp);
                        if (npc != null && npc.isSpawned()) {
                            npc.getNavigator().setTarget(currentTarget, false);
                        }
                        return;
                    }

                    // Local parameters raise speed to 2.8, repath every 5 ticks and allow 200
                    // stationary ticks for this chase only, over the defaults set at spawn.
                    if (npc != null && npc.isSpawned()) {
                        npc.getNavigator().getLocalParameters()
                                .speedModifier(2.8f)
                                .range(256)
                                .updatePathRate(5)
                                .stationaryTicks(200)
                                .avoidWater(false)
                                .distanceMargin(0.1);
                        npc.getNavigator().setTarget(currentTarget, true);

                        // A direct push of 0.35 towards the target's feet on top of pathing; since
                        // the distance exceeds 2.5 here the vector is never zero when normalised.
                        Vector chasevec = currentTarget.getLocation().toVector()
                                .subtract(entity.getLocation().toVector()).normalize();
                        entity.setVelocity(chasevec.multiply(0.35));
                    }

                } else {
                    // Navigation is cancelled in melee range so the path does not push the bot
                    // into the target.
                    if (npc != null && npc.isSpawned()) {
                        npc.getNavigator().cancelNavigation();
                    }

                    entity.swingMainHand();
                    // One hit per 10-tick run while in range; damage is the tier value plus 3,
                    // e.g. level 5 deals 6.5 + 3 = 9.5, with the bot as damager.
                    currentTarget.damage(getAttackDamage() + 3.0, entity);
                    // A killing hit can end the event, which removes this hunter at once.
                    if (entity == null) return;

                    // Horizontal knockback of 0.7 away from the bot with 0.35 upward; skipped when
                    // both stand on the same spot and there is no direction.
                    Vector kb = currentTarget.getLocation().toVector()
                            .subtract(entity.getLocation().toVector()).setY(0);
                    if (kb.lengthSquared() > 0.001)
                        currentTarget.setVelocity(kb.normalize().multiply(0.7).setY(0.35));
                }
            }
        }.runTaskTimer(plugin, 1L, 10L);
    }

    /**
     * Base damage by tier pairs: 0 gives 1.0, 1–2 give 3.5, 3–4 give 5.0, 5–6 give 6.5, 7–8 give
     * 8.0, 9 and above give 9.0.
     */
    private double getAttackDamage() {
        if (level <= 0) return 1.0;
        if (level <= 2) return 3.5;
        if (level <= 4) return 5.0;
        if (level <= 6) return 6.5;
        if (level <= 8) return 8.0;
        return 9.0;
    }

    /**
     * Runs from tick 5 every 20 ticks and breaks at most one block per run, and only when the
     * nearest player is within 20 blocks (400 squared).
     */
    private void startMining() {
        if (mineTask != null) mineTask.cancel();
        mineTask = new BukkitRunnable() {
            @Override public void run() {
                if (removed || entity == null || entity.isDead()) { cancel(); return; }
                Player mineTarget = findNearestPlayer();
                if (mineTarget == null) return;
                Location botLoc = entity.getLocation();
                Location tLoc   = mineTarget.getLocation();
                if (botLoc.distanceSquared(tLoc) > 20 * 20) return;

                Vector step = tLoc.toVector().subtract(botLoc.toVector());
                double len  = step.length();
                // Below half a block there is nothing between the two, and normalising a vector
                // this short would be unreliable.
                if (len < 0.5) return;
                step.normalize();

                // Samples whole-block steps from the bot's feet towards the target's feet, up to
                // the target or 8 blocks, whichever is nearer; e.g. a target 5 blocks away checks
                // steps 1 to 5.
                for (double d = 1; d <= Math.min(len, 8); d += 1) {
                    Location check = botLoc.clone().add(step.clone().multiply(d));
                    Block block = check.getBlock();
                    if (block.getType().isSolid()
                            && block.getType() != Material.BEDROCK
                            && block.getType() != Material.BARRIER) {
                        // Breaks the first solid block found, other than bedrock or barrier, with
                        // drops as if mined with the level's pickaxe, then stops scanning.
                        block.breakNaturally(getPickaxe());
                        break;
                    }
                }
            }
        }.runTaskTimer(plugin, 5L, 20L);
    }

    /**
     * Pickaxe by level: 0–2 stone, 3–4 iron, 5–6 diamond, 7 and above netherite.
     */
    private ItemStack getPickaxe() {
        Material mat = level >= 7 ? Material.NETHERITE_PICKAXE
                : level >= 5 ? Material.DIAMOND_PICKAXE
                : level >= 3 ? Material.IRON_PICKAXE
                :              Material.STONE_PICKAXE;
        return new ItemStack(mat);
    }

    // ── Public API ─────────────────────────────────────────────────────────────

    public void remove() {
        // Set first so a pending respawn or ready-polling task sees it and stops instead of
        // spawning a new body.
        removed = true;
        if (aiTask     != null) { aiTask.cancel();     aiTask     = null; }
        if (upgradeTask!= null) { upgradeTask.cancel();upgradeTask= null; }
        if (mineTask   != null) { mineTask.cancel();   mineTask   = null; }
        HandlerList.unregisterAll(this);
        // Hiding and the leave message need the body, so they run before destroyNPC clears it;
        // with no body neither happens.
        if (entity != null) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.hidePlayer(plugin, entity);
            }
            Bukkit.broadcastMessage(ChatColor.RED + "\u2620 " + name + " has left the hunt.");
        }
        destroyNPC();
    }

    /**
     * Returns early when npc is already null, so a second call does nothing. Clearing entity also
     * makes the running timers cancel themselves on their next run.
     */
    private void destroyNPC() {
        if (npc == null) return;
        if (npc.isSpawned()) npc.despawn();
        CitizensAPI.getNPCRegistry().deregister(npc);
        npc    = null;
        entity = null;
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private static ItemStack enchant(ItemStack item, Enchantment ench, int level) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) { meta.addEnchant(ench, level, true); item.setItemMeta(meta); }
        return item;
    }

    /**
     * Only leather armour gets colour; any other material comes back as a plain stack.
     */
    private static ItemStack dyeLeather(Material mat, Color color) {
        ItemStack item = new ItemStack(mat);
        if (item.getItemMeta() instanceof LeatherArmorMeta leatherMeta) {
            leatherMeta.setColor(color);
            item.setItemMeta(leatherMeta);
        }
        return item;
    }

    public String  getName()  { return name; }
    /**
     * False before the first body is ready, during the five-second respawn gap, and after
     * remove().
     */
    public boolean isAlive()  { return !removed && entity != null && !entity.isDead(); }
    public int     getLevel() { return level; }
}
