/*
 * Holds the fixed settings for one bot: gear and enchant tiers, skill level, offhand item, fight
 * style, a whitelist of player names, three boolean flags, an optional custom kit name and an
 * optional team. Every shorter constructor delegates to the twelve-argument one and fills false
 * for any omitted flag and null for an omitted kit or team, so null handling and team
 * normalization happen in one place. Callers read the plain getters or the derived queries, which
 * combine several fields into a single answer, such as whether the bot counts as rich and so uses
 * golden apples.
 */
package com.talrato.bot;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BotConfig {

    public enum GearTier { NAKED, LEATHER, GOLD, IRON, DIAMOND, NETHERITE, STACKED, CUSTOM }
    public enum EnchantTier { BROKE, NORMAL, DECENT, RICH }

    public enum SkillLevel { NOOB, AVERAGE, PRO, INSANE }

    public enum OffhandItem { TOTEM, SHIELD, NONE }

    public enum PvpType { SWORD, NMACE, HTCARTER, LTCARTER }

    private final String name;
    private final GearTier gearTier;
    private final EnchantTier enchantTier;
    private final SkillLevel skillLevel;
    private final OffhandItem offhandItem;
    private final PvpType pvpType;
    private final Set<String> whitelist;
    private final boolean invisible;
    private final boolean curseOfVanishing;
    private final boolean mending;
    private final String customKitName;
    private final String teamName;

    /** Full constructor with teamName */
    public BotConfig(String name, GearTier gearTier, EnchantTier enchantTier,
                     SkillLevel skillLevel, OffhandItem offhandItem, PvpType pvpType,
                     Set<String> whitelist, boolean invisible, boolean curseOfVanishing,
                     boolean mending, String customKitName, String teamName) {
        this.name              = name;
        this.gearTier          = gearTier;
        this.enchantTier       = enchantTier;
        this.skillLevel        = skillLevel;
        this.offhandItem       = offhandItem;
        this.pvpType           = pvpType;
        // A null whitelist becomes an empty set, so isWhitelisted and getWhitelist never hand out
        // null. A non-null set is copied into a new HashSet, so later edits to the caller's set do
        // not change this config.
        this.whitelist         = whitelist == null ? Collections.emptySet() : new HashSet<>(whitelist);
        this.invisible         = invisible;
        this.curseOfVanishing  = curseOfVanishing;
        this.mending           = mending;
        this.customKitName     = customKitName;
        // Normalize team name — null, blank or "none" means no team
        this.teamName = (teamName == null || teamName.isBlank() || teamName.equalsIgnoreCase("none"))
                ? null : teamName.toLowerCase();
    }

    /** Constructor without team */
    public BotConfig(String name, GearTier gearTier, EnchantTier enchantTier,
                     SkillLevel skillLevel, OffhandItem offhandItem, PvpType pvpType,
                     Set<String> whitelist, boolean invisible, boolean curseOfVanishing,
                     boolean mending, String customKitName) {
        // Same as the full constructor with no team; the null team is stored as null by the
        // normalization above.
        this(name, gearTier, enchantTier, skillLevel, offhandItem, pvpType,
                whitelist, invisible, curseOfVanishing, mending, customKitName, null);
    }

    /** Overload — no custom kit, no team */
    public BotConfig(String name, GearTier gearTier, EnchantTier enchantTier,
                     SkillLevel skillLevel, OffhandItem offhandItem, PvpType pvpType,
                     Set<String> whitelist, boolean invisible, boolean curseOfVanishing,
                     boolean mending) {
        // Custom kit name and team are both null here, so isCustomKit is false even when gearTier
        // is CUSTOM.
        this(name, gearTier, enchantTier, skillLevel, offhandItem, pvpType,
                whitelist, invisible, curseOfVanishing, mending, null, null);
    }

    /** Overload — no mending, no custom kit, no team */
    public BotConfig(String name, GearTier gearTier, EnchantTier enchantTier,
                     SkillLevel skillLevel, OffhandItem offhandItem, PvpType pvpType,
                     Set<String> whitelist, boolean invisible, boolean curseOfVanishing) {
        this(name, gearTier, enchantTier, skillLevel, offhandItem, pvpType,
                whitelist, invisible, curseOfVanishing, false, null, null);
    }

    /** Overload — no curse, mending, custom kit or team */
    public BotConfig(String name, GearTier gearTier, EnchantTier enchantTier,
                     SkillLevel skillLevel, OffhandItem offhandItem, PvpType pvpType,
                     Set<String> whitelist, boolean invisible) {
        this(name, gearTier, enchantTier, skillLevel, offhandItem, pvpType,
                whitelist, invisible, false, false, null, null);
    }

    /** Overload — no flags, no custom kit, no team */
    public BotConfig(String name, GearTier gearTier, EnchantTier enchantTier,
                     SkillLevel skillLevel, OffhandItem offhandItem, PvpType pvpType,
                     Set<String> whitelist) {
        // All three flags become false; whitelist handling is unchanged, so null still becomes an
        // empty set.
        this(name, gearTier, enchantTier, skillLevel, offhandItem, pvpType,
                whitelist, false, false, false, null, null);
    }

    // ── Getters ───────────────────────────────────────────────────────────────
    public String getName()           { return name; }
    public GearTier getGearTier()     { return gearTier; }
    public EnchantTier getEnchantTier() { return enchantTier; }
    public SkillLevel getSkillLevel() { return skillLevel; }
    public OffhandItem getOffhandItem() { return offhandItem; }
    public PvpType getPvpType()       { return pvpType; }
    public Set<String> getWhitelist() { return whitelist; }
    public boolean isInvisible()      { return invisible; }
    public boolean isCurseOfVanishing() { return curseOfVanishing; }
    public boolean isMending()        { return mending; }
    public String getCustomKitName()  { return customKitName; }
    public String getTeamName()       { return teamName; }
    public boolean hasTeam()          { return teamName != null; }

    /**
     * Matches names case-insensitively, so "Steve" matches a stored "steve". An empty whitelist,
     * or a null playerName, gives false because no stored entry can equal it.
     */
    public boolean isWhitelisted(String playerName) {
        return whitelist.stream().anyMatch(w -> w.equalsIgnoreCase(playerName));
    }

    /** True if this bot is on the same team as another bot. */
    public boolean isTeammate(BotConfig other) {
        // Team names are stored lower-cased, so teams given as "Red" and "RED" match here. A bot
        // with no team is never anyone's teammate, not even another bot with no team.
        if (teamName == null || other.teamName == null) return false;
        return teamName.equals(other.teamName);
    }

    public boolean isNaked()      { return gearTier == GearTier.NAKED; }
    public boolean isStacked()    { return gearTier == GearTier.STACKED; }
    /**
     * A CUSTOM tier without a kit name is not treated as a custom kit, and the rich check below
     * then treats it like an ordinary tier.
     */
    public boolean isCustomKit()  { return gearTier == GearTier.CUSTOM && customKitName != null; }
    /**
     * True for STACKED gear at any enchant tier, or for RICH enchants on any other tier. NAKED and
     * real custom kits are excluded. For example, IRON with RICH gives true, IRON with DECENT
     * gives false, NAKED with RICH gives false, and CUSTOM with a kit name and RICH gives false.
     */
    public boolean isRichOrAbove() {
        return !isNaked() && !isCustomKit() &&
               (gearTier == GearTier.STACKED || enchantTier == EnchantTier.RICH);
    }
    /**
     * Golden apple use follows exactly the rich rule, so changing isRichOrAbove also changes this.
     */
    public boolean usesGoldenApple() { return isRichOrAbove(); }
    public boolean isMace()        { return pvpType == PvpType.NMACE; }
    public boolean isHTCarter()    { return pvpType == PvpType.HTCARTER; }
    public boolean isLTCarter()    { return pvpType == PvpType.LTCARTER; }
    /**
     * True for both carter styles. isHTCarter and isLTCarter tell them apart.
     */
    public boolean isCarter()      { return pvpType == PvpType.HTCARTER || pvpType == PvpType.LTCARTER; }
}
