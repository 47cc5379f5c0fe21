/*
 * Tracks PvP bots and friendly bots in separate maps keyed by lower-cased name, plus an index from
 * entity UUID to PvP bot and a store of configs from PvP bots that died. Spawn methods pick a name
 * (given, numbered or randomly built), skip any name already in the matching map, construct the
 * bot and store it. PvP removals take the bot out of the name map and, when it has an entity, out
 * of the UUID index. Random names come from word lists combined in one of eight patterns, clipped
 * to 16 characters and checked against blocked names and existing keys. The UUID index is filled
 * only through registerBotEntity, so an entity lookup finds a bot only after that call.
 */
package com.talrato.manager;

import com.talrato.TalraToPlugin;
import com.talrato.bot.BotConfig;
import com.talrato.bot.FriendlyBot;
import com.talrato.bot.PvPBot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;

public class BotManager {

    private final TalraToPlugin plugin;
    /**
     * Keys are always lower-cased before use, so "Shadow" and "shadow" count as the same bot while
     * the bot keeps its original casing.
     */
    private final Map<String, PvPBot> bots = new HashMap<>();
    /**
     * Entries are added only by registerBotEntity; the PvP removal methods drop an entry when the
     * bot still has an entity.
     */
    private final Map<UUID, PvPBot> botsByEntity = new HashMap<>();
    /**
     * A separate namespace from the PvP map, so a friendly bot and a PvP bot may share a name.
     */
    private final Map<String, FriendlyBot> friendlyBots = new HashMap<>();
    /**
     * Filled by removeDeadBot under the lower-cased name; a later death under the same name
     * overwrites the earlier config.
     */
    private final Map<String, BotConfig> deadBotConfigs = new HashMap<>();
    /**
     * One unseeded generator shared by all name building, so generated names differ from run to
     * run.
     */
    private final Random random = new Random();

    // MC player name word lists
    private static final String[] PREFIXES = {"x","_","xX","dark","pro","cool","epic","real","itz","its","im","the","not","lil","og","sir","mr","dr","king","lord","shadow","ghost","pixel","void","ice","fire","sky","storm","blade","swift","hyper","ultra","mega","super","wild","neon","toxic","big","fat","little","royal","true","pure","based","raw","rawr","just","only","chief","duke","baron","alpha","beta","omega","sigma","main","top","max","min","red","blue","green","gold","silver","black","white","pink","neon","cyber","digital","demon","angel","lunar","solar","astro","turbo","nitro","mecha","retro","quantum","gg","ez","op","no","yes","maybe","actual","random","secret","hidden","elite","godly"};

    /**
     * Picks are uniform over entries, so a word listed twice is drawn twice as often as one listed
     * once.
     */
    private static final String[] WORDS = {
        // Animals & creatures
        "wolf","shark","blade","viper","hawk","fox","raven","ninja","tiger","dragon",
        "snake","lion","bear","eagle","panther","cobra","falcon","scorpion","mantis",
        "lynx","panda","koala","rhino","hyena","jackal","weasel","ferret","badger",
        "otter","mink","vulture","pelican","flamingo","ostrich","marmot","gecko",
        "iguana","python","mamba",
        // Gaming & PvP roles
        "hunter","sniper","reaper","slayer","warrior","knight","mage","rogue","archer",
        "duelist","berserker","paladin","assassin","crusader","champion","gladiator",
        "ranger","warlord","commander","captain","admiral","general","soldier","guard",
        "sentinel",
        // Fun / slang
        "gamer","player","noob","legend","pro","god","demon","angel","ghost","shadow",
        "grinder","clutcher","carrier","rusher","flanker","sweater","tryhard","sweat",
        "ratting","camping","lagging","hacking","goating","throwing","inting","popping",
        // Cool single words
        "moon","sun","star","sky","void","space","aura","flux","core","nova",
        "pulse","wave","comet","nebula","quasar","pulsar","eclipse","meteor",
        "cosmic","astral","stellar","storm","thunder","lightning","tornado","blizzard",
        "glacier","volcano","canyon","ocean","river","desert","forest","jungle",
        "tundra","savanna","mountain","valley",
        // Action words
        "craft","mine","build","fight","kill","win","grind","clutch","carry","rush",
        "climb","swim","dash","leap","dodge","block","parry","strike","slash","smash",
        // Gen-Alpha / Gen-Z slang
        "sigma","ligma","cool","kid","nn","tyrant","crazy","diabolical","smelly",
        "feets","stavish","sixseven","eight","ants","pear","royal","little","big",
        "fat","cringe","based","ratio","cope","seethe","malding","tilted","cheater",
        "report","toxic","friendly","casual","sweat","clean","nasty","crispy","juicy",
        "sick","fire","goat","bussin","lowkey","highkey","npc","bot","main","alt",
        "smurf","stomped","beamed","deleted","clapped","cooked","farmed","bodied",
        "wrecked","slapped","popped","combo","crit","combo","oneshot","fullsend",
        "allinn","yolo","clutch","reload","reset","peak","diff","cracked","nutty",
        "insane","disgusting","filthy","godlike","nasty"
    };

    // Words good for combos — shorter, punchier single words
    private static final String[] COMBO_WORDS = {
        "sigma","ligma","star","cool","tyrant","crazy","diabolical","smelly",
        "feets","stavish","royal","little","big","fat","shadow","ghost",
        "storm","blade","ninja","dragon","wolf","fire","ice","void","nova",
        "reaper","slayer","ants","pear","cringe","based","cope","toxic",
        "sweat","clean","crispy","juicy","goat","bussin","npc","smurf",
        "beamed","clapped","cooked","bodied","popped","cracked","nutty",
        "sigma","king","demon","angel","legend","pro","god","slayer",
        "hunter","sniper","moon","sun","comet","thunder","blizzard",
        "volcano","ocean","jungle","tundra"
    };

    /**
     * The empty entry lets the suffix styles produce a bare word, e.g. "Wolf".
     */
    private static final String[] SUFFIXES = {
        "","_","__","x","xx","xd","lol","yt","ttv","69","420","123","007",
        "1","2","3","_pvp","_mc","_hd","_op","_gg","pvp","mc","hd","ig","tv",
        "gaming","999","777","666","404","1337","9000","101","13","21","99",
        "00","11","22","33","_og","_real","_main","_alt","_smurf","_pro",
        "_bot","_gg","_ez","_tv","xD","XD","lmao","bruh","uwu","owo","lul",
        "pog","poggers","kek","kekw"
    };

    /**
     * The plugin is handed to every bot this manager constructs.
     */
    public BotManager(TalraToPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Candidates are lower-cased before the lookup, so entries here must be lower case to match.
     */
    private static final Set<String> BLOCKED_NAMES = new HashSet<>(Arrays.asList(
        // Famous players / streamers
        "dream","technoblade","technoblade_","georgenotfound","sapnap","badboyhalo",
        "antfrost","punz","quackity","wilbursoot","tommyinnit","tubbo","ranboo",
        "philza","nihachu","eret","fundy","connoreatspants","skeppy","a6d",
        "manepear","manepearr","hannahxxrose","purpled","awesamdude","callahan",
        "vikkstar123","ldshadowlady","stampylonghead","captainsparklez",
        "dantdm","popularmmos","gamingwithjen","ssundee","skydoesminecraft",
        "thediamondminecart","logdotzip","gizzy14gazza","ibxtoycat","petezahhutt",
        "pearlescentmoon","grian","mumbo","jumbo","xisumavoid","ethoslab",
        "bdoubleo100","rendog","docm77","falsesymmetry","impulsesv","keralis",
        "stressmonster","tangotek","zedaph","hypnotizd","cubfan135","iskall85",
        "joehills","goodtimeswithscar","notch","herobrine","jeb_","dinnerbone",
        "grumm"
    ));

    /**
     * Makes up to 200 attempts, accepting the first name of 3 to 16 characters that is neither
     * blocked nor a PvP bot key; e.g. style 0 with "nn" and the empty suffix gives "Nn", which is
     * too short and is retried.
     */
    private String generateRandomName() {
        for (int i = 0; i < 200; i++) {
            String name = buildRandomName();
            if (name.length() >= 3 && name.length() <= 16
                    && !bots.containsKey(name.toLowerCase())
                    && !BLOCKED_NAMES.contains(name.toLowerCase())) return name;
        }
        // nextInt(9000) gives 0 to 8999, so the fallback runs from Player1000 to Player9999 and is
        // always 10 characters long; it loops until the name is free in the PvP map.
        String f;
        do { f = "Player" + (1000 + random.nextInt(9000)); }
        while (bots.containsKey(f.toLowerCase()));
        return f;
    }

    /**
     * Same acceptance rules as generateRandomName, but uniqueness is checked against the friendly
     * bot map instead.
     */
    public String generateRandomFriendlyName() {
        for (int i = 0; i < 200; i++) {
            String name = buildRandomName();
            if (name.length() >= 3 && name.length() <= 16
                    && !friendlyBots.containsKey(name.toLowerCase())
                    && !BLOCKED_NAMES.contains(name.toLowerCase())) return name;
        }
        String f;
        do { f = "Player" + (1000 + random.nextInt(9000)); }
        while (friendlyBots.containsKey(f.toLowerCase()));
        return f;
    }

    /**
     * Chooses one of eight styles with equal chance; styles 0 to 6 join list entries with
     * capitalised words, and the last style builds a random lower-case string.
     */
    private String buildRandomName() {
        int style = random.nextInt(8);
        String name;
        switch (style) {
            case 0: { // WORD + suffix  e.g. Shadow69
                String w = WORDS[random.nextInt(WORDS.length)];
                String s = SUFFIXES[random.nextInt(SUFFIXES.length)];
                name = capitalize(w) + s;
                break;
            }
            case 1: { // prefix + WORD  e.g. xXNinja
                String p = PREFIXES[random.nextInt(PREFIXES.length)];
                String w = WORDS[random.nextInt(WORDS.length)];
                name = p + capitalize(w);
                break;
            }
            case 2: { // WORD + WORD  e.g. ShadowBlade
                String w1 = WORDS[random.nextInt(WORDS.length)];
                String w2 = WORDS[random.nextInt(WORDS.length)];
                name = capitalize(w1) + capitalize(w2);
                break;
            }
            case 3: { // WORD + number  e.g. Hunter42
                String w = WORDS[random.nextInt(WORDS.length)];
                // 10 + nextInt(9990) yields 10 to 9999, so two to four digits.
                String num = String.valueOf(10 + random.nextInt(9990));
                name = capitalize(w) + num;
                break;
            }
            case 4: { // prefix + WORD + suffix  e.g. xShadowXD
                String p = PREFIXES[random.nextInt(PREFIXES.length)];
                String w = WORDS[random.nextInt(WORDS.length)];
                String s = SUFFIXES[random.nextInt(SUFFIXES.length)];
                name = p + capitalize(w) + s;
                break;
            }
            case 5: { // COMBO_WORD + COMBO_WORD  e.g. SigmaStar
                String w1 = COMBO_WORDS[random.nextInt(COMBO_WORDS.length)];
                String w2 = COMBO_WORDS[random.nextInt(COMBO_WORDS.length)];
                name = capitalize(w1) + capitalize(w2);
                break;
            }
            case 6: { // prefix + COMBO + COMBO  e.g. xSigmaStar
                String p = PREFIXES[random.nextInt(PREFIXES.length)];
                String w1 = COMBO_WORDS[random.nextInt(COMBO_WORDS.length)];
                String w2 = COMBO_WORDS[random.nextInt(COMBO_WORDS.length)];
                name = p + capitalize(w1) + capitalize(w2);
                break;
            }
            // Reached only for style 7.
            default: { // random alphanumeric with underscore
                // Length is 5 to 11 characters, so this style always passes the 3 to 16 check.
                int len = 5 + random.nextInt(7);
                StringBuilder sb = new StringBuilder();
                String chars = "abcdefghijklmnopqrstuvwxyz0123456789_";
                // The first character is always a letter, so these names never start with a digit
                // or underscore.
                sb.append((char)('a' + random.nextInt(26)));
                for (int i = 1; i < len; i++)
                    sb.append(chars.charAt(random.nextInt(chars.length())));
                name = sb.toString();
                break;
            }
        }
        // Clips long combinations, e.g. "quantum" + "Diabolical" + "Diabolical" (27 characters)
        // becomes "quantumDiabolica".
        return name.length() > 16 ? name.substring(0, 16) : name;
    }

    /**
     * Only the first character is upper-cased and the rest is kept; null or empty input comes back
     * unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Uses the config's name as given; a name taken in any casing returns false before a bot is
     * constructed, and the new bot is not put in the UUID index here.
     */
    public boolean spawnBot(BotConfig config, Location location) {
        String key = config.getName().toLowerCase();
        if (bots.containsKey(key)) return false;

        PvPBot bot = new PvPBot(plugin, config, location);
        bots.put(key, bot);
        return true;
    }

    /** Maps an entity UUID to its bot; null UUIDs are ignored. */
    public void registerBotEntity(UUID entityUUID, PvPBot bot) {
        if (entityUUID == null) return;
        botsByEntity.put(entityUUID, bot);
    }

    /**
     * Returns null for a UUID that was never registered or has been removed.
     */
    public PvPBot getBotByEntityUUID(UUID entityUUID) {
        return botsByEntity.get(entityUUID);
    }

    /**
     * Spawn multiple bots named after the base config's name.
     */
    public int spawnBots(BotConfig baseConfig, Location location, int count) {
        return spawnBots(baseConfig, location, count, false);
    }

    /**
     * With count 1 the base name is used as is; with count 3 the names are Base1, Base2 and Base3.
     * A name already taken is skipped rather than renamed, so the result can be below count, and a
     * count of zero or less spawns nothing.
     */
    public int spawnBots(BotConfig baseConfig, Location location, int count, boolean randomName) {
        int spawned = 0;
        for (int i = 1; i <= count; i++) {
            String botName;
            if (randomName) {
                // Each spawned bot is stored before the next name is generated, so one batch
                // cannot produce the same random name twice.
                botName = generateRandomName();
            } else {
                if (count == 1) {
                    botName = baseConfig.getName();
                } else {
                    botName = baseConfig.getName() + i;
                }
            }

            if (!bots.containsKey(botName.toLowerCase())) {
                // Copies every setting from the base config and swaps in the per-bot name.
                BotConfig cfg = new BotConfig(
                        botName,
                        baseConfig.getGearTier(),
                        baseConfig.getEnchantTier(),
                        baseConfig.getSkillLevel(),
                        baseConfig.getOffhandItem(),
                        baseConfig.getPvpType(),
                        baseConfig.getWhitelist(),
                        baseConfig.isInvisible(),
                        baseConfig.isCurseOfVanishing(),
                        baseConfig.isMending(),
                        baseConfig.getCustomKitName(),
                        baseConfig.getTeamName()
                );
                PvPBot bot = new PvPBot(plugin, cfg, location);
                bots.put(botName.toLowerCase(), bot);
                spawned++;
            }
        }
        return spawned;
    }

    /** Spawn a single friendly bot spreadDist blocks from origin in the facingYaw direction (NaN yaw: angle 0). */
    public boolean spawnFriendlyBotCof(String name, BotConfig.GearTier gearTier,
                                       boolean playerFollowing,
                                       Location origin, float facingYaw, float coneAngle, double spreadDist) {
        String key = name.toLowerCase();
        // A taken name returns false before any position is computed or a bot is built.
        if (friendlyBots.containsKey(key)) return false;
        // NaN yaw places the bot at angle 0. The yaw follows a player's facing, dx = -sin and
        // dz = cos, so yaw 0 and spreadDist 3 give (0, 0, 3) and yaw 90 gives (-3, 0, 0). The
        // height is never changed.
        boolean fullCircle = Float.isNaN(facingYaw);
        double yawRad = fullCircle ? 0.0 : Math.toRadians(facingYaw);
        double dx = -Math.sin(yawRad) * spreadDist;
        double dz = Math.cos(yawRad) * spreadDist;
        // Location.add changes the object it is called on, so the clone keeps the caller's origin
        // unchanged.
        Location spawnLoc = origin.clone().add(dx, 0, dz);
        FriendlyBot bot = new FriendlyBot(plugin, name, gearTier, playerFollowing, spawnLoc);
        friendlyBots.put(key, bot);
        return true;
    }

    /**
     * Spawn multiple bots spread along an arc of coneAngle degrees centred on facingYaw,
     * spreadDist blocks from origin.
     */
    public int spawnBotsCof(BotConfig baseConfig, Location origin,
                             int count, boolean randomName, float facingYaw, float coneAngle, double spreadDist) {
        int spawned = 0;
        // facingYaw == NaN spreads the bots over a full circle
        boolean fullCircle = Float.isNaN(facingYaw);
        // The cone is centred on the yaw, e.g. yaw 0 and cone 90 start the arc at -45 degrees with
        // a 90 degree sweep.
        double coneStart = fullCircle ? 0.0 : Math.toRadians(facingYaw - coneAngle / 2.0);
        double sweep     = fullCircle ? (2 * Math.PI) : Math.toRadians(coneAngle);
        // a full circle's end meets its start, so it is split into count gaps instead of count - 1
        double step = count == 1 ? 0 : sweep / (fullCircle ? count : Math.max(count - 1, 1));

        for (int i = 0; i < count; i++) {
            // A single bot stands straight ahead at the facing yaw, or at angle 0 for a full
            // circle.
            double a = count == 1 ? (fullCircle ? 0 : Math.toRadians(facingYaw)) : coneStart + step * i;
            // dx = -sin, as a player's yaw 90 faces -X.
            double dx = -Math.sin(a) * spreadDist;
            double dz = Math.cos(a) * spreadDist;
            // Cloned for the same reason as in spawnFriendlyBotCof, so every bot is offset from
            // the same unchanged origin.
            Location spawnLoc = origin.clone().add(dx, 0, dz);

            String botName;
            if (randomName) {
                botName = generateRandomName();
            } else {
                // i is zero-based here, so i + 1 gives the same Base1..BaseN names that spawnBots
                // produces.
                botName = count == 1 ? baseConfig.getName() : baseConfig.getName() + (i + 1);
            }

            // A skipped name leaves its arc slot empty; the other bots keep their computed
            // positions.
            if (!bots.containsKey(botName.toLowerCase())) {
                BotConfig cfg = new BotConfig(
                        botName, baseConfig.getGearTier(), baseConfig.getEnchantTier(),
                        baseConfig.getSkillLevel(), baseConfig.getOffhandItem(),
                        baseConfig.getPvpType(), baseConfig.getWhitelist(),
                        baseConfig.isInvisible(), baseConfig.isCurseOfVanishing(),
                        baseConfig.isMending(), baseConfig.getCustomKitName(),
                        baseConfig.getTeamName()
                );
                PvPBot bot = new PvPBot(plugin, cfg, spawnLoc);
                bots.put(botName.toLowerCase(), bot);
                spawned++;
            }
        }
        return spawned;
    }

    /**
     * Returns false for an unknown name; otherwise the bot leaves both maps before remove() is
     * called on it.
     */
    public boolean removeBot(String name) {
        PvPBot bot = bots.remove(name.toLowerCase());
        if (bot != null) {
            if (bot.getEntity() != null) botsByEntity.remove(bot.getEntity().getUniqueId());
            bot.remove();
            return true;
        }
        return false;
    }

    /**
     * Remove a bot from management after it has already died.
     * Stores its config so it can be looked up later.
     */
    public void removeDeadBot(String name) {
        // Saves the config under the lower-cased name so getDeadBotConfig can find it in any
        // casing; an unknown name changes nothing.
        PvPBot bot = bots.get(name.toLowerCase());
        if (bot != null) {
            deadBotConfigs.put(name.toLowerCase(), bot.getConfig());
            if (bot.getEntity() != null) botsByEntity.remove(bot.getEntity().getUniqueId());
        }
        bots.remove(name.toLowerCase()); // already dead — no need to call remove()
    }

    /** Get stored config for a dead bot, or null. */
    public BotConfig getDeadBotConfig(String name) {
        // Returns null when no bot of that name has gone through removeDeadBot.
        return deadBotConfigs.get(name.toLowerCase());
    }

    /** Quietly removes baseName, or baseName1..baseNameN when count is above 1. */
    public int removeBots(String baseName, int count) {
        int removed = 0;
        for (int i = 1; i <= count; i++) {
            // Only names that follow the spawnBots numbering are reached, so randomly named bots
            // are not matched unless a name happens to fit.
            String botName = count == 1 ? baseName : baseName + i;
            PvPBot bot = bots.remove(botName.toLowerCase());
            if (bot != null) {
                if (bot.getEntity() != null) botsByEntity.remove(bot.getEntity().getUniqueId());
                bot.removeQuiet();
                removed++;
            }
        }
        return removed;
    }

    /**
     * The values are copied first so both maps can be cleared before any bot is removed; iterating
     * the live values after clear() would visit nothing.
     */
    public void removeAllBots() {
        List<PvPBot> botsCopy = new ArrayList<>(bots.values());
        bots.clear();
        botsByEntity.clear();
        for (PvPBot bot : botsCopy) {
            bot.removeQuiet();
        }
    }

    /**
     * Checks only the PvP map and ignores case.
     */
    public boolean botExists(String name) {
        return bots.containsKey(name.toLowerCase());
    }

    /**
     * A live view backed by the map, so later spawns and removals show up in it.
     */
    public Collection<PvPBot> getAllBots() {
        return bots.values();
    }

    public int getBotCount() {
        return bots.size();
    }

    // ── Friendly bots ─────────────────────────────────────────────────────────

    public boolean spawnFriendlyBot(String name, BotConfig.GearTier gearTier,
                                     boolean followPlayer, Location location) {
        // Same checks as spawnFriendlyBotAndReturn but reports a boolean; friendly bots are never
        // added to the UUID index.
        String key = name.toLowerCase();
        if (friendlyBots.containsKey(key)) return false;
        friendlyBots.put(key, new FriendlyBot(plugin, name, gearTier, followPlayer, location));
        return true;
    }

    /** Spawn a friendly bot and return it, or null if the name is taken. */
    public FriendlyBot spawnFriendlyBotAndReturn(String name, BotConfig.GearTier gearTier,
                                                   boolean followPlayer, Location location) {
        String key = name.toLowerCase();
        if (friendlyBots.containsKey(key)) return null;
        FriendlyBot bot = new FriendlyBot(plugin, name, gearTier, followPlayer, location);
        friendlyBots.put(key, bot);
        return bot;
    }

    /**
     * Returns false for an unknown name; a found bot is dropped from the map before remove() is
     * called.
     */
    public boolean removeFriendlyBot(String name) {
        FriendlyBot bot = friendlyBots.remove(name.toLowerCase());
        if (bot != null) { bot.remove(); return true; }
        return false;
    }

    /**
     * Copies the values first, then clears the map and removes each bot, in the same order as
     * removeAllBots.
     */
    public void removeAllFriendlyBots() {
        List<FriendlyBot> copy = new ArrayList<>(friendlyBots.values());
        friendlyBots.clear();
        for (FriendlyBot b : copy) b.remove();
    }

    public Collection<FriendlyBot> getAllFriendlyBots() {
        // Live view of the map values, like getAllBots.
        return friendlyBots.values();
    }

    /**
     * Checks only the friendly map and ignores case, so a PvP bot of the same name does not count.
     */
    public boolean friendlyBotExists(String name) {
        return friendlyBots.containsKey(name.toLowerCase());
    }
}
