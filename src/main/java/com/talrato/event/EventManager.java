package com.talrato.event;

import com.talrato.TalraToPlugin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages the Manhunt event. A target player is chosen and 1–5 HunterBots
 * chase them. If the target survives for eventDuration seconds without dying,
 * they win. If they die, the hunters win.
 */
public class EventManager implements Listener {

    public enum EventType { MANHUNT }
    public enum EventDifficulty { EASY, NORMAL, HARD }

    private final TalraToPlugin plugin;

    /**
     * The only guard against overlapping events. The countdown task also checks it on each tick,
     * so any path that clears it ends the timer within one second.
     */
    private boolean            running     = false;
    private EventType          currentType;
    private EventDifficulty    currentDiff;
    private Player             huntTarget; // the player being hunted
    private List<HunterBot>    hunters     = new ArrayList<>();
    /**
     * 1800 seconds is 30 minutes. The setter never lets this drop below 10 seconds.
     */
    private int                eventDuration = 1800; // seconds to survive (default 30 min = 1800s)
    private int                timeLeft;
    private BukkitTask         countdownTask;
    private BossBar            bossBar;
    private int                botCounter  = 0;

    public EventManager(TalraToPlugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    // ── Getters / setters ──────────────────────────────────────────────────

    public void setEventDuration(int seconds) { this.eventDuration = Math.max(10, seconds); }
    public int  getEventDuration()            { return eventDuration; }
    public boolean isRunning()                { return running; }

    // ── Start / stop ──────────────────────────────────────────────────────

    /**
     * Starts a Manhunt event.
     *
     * @param type       event type (currently always MANHUNT)
     * @param difficulty EASY=1 hunter, NORMAL=3, HARD=5
     * @param target     player to hunt
     * @return true if event started successfully
     */
    public boolean startEvent(EventType type, EventDifficulty difficulty, Player target) {
        // Only one event runs at a time. A second call returns false and leaves the running event
        // untouched.
        if (running) return false;
        currentType  = type;
        currentDiff  = difficulty;
        huntTarget   = target;
        timeLeft     = eventDuration;
        running      = true;

        // This switch has no default branch, so adding a constant to EventDifficulty will not
        // compile until a count is given here.
        int hunterCount = switch (difficulty) {
            case EASY   -> 1;
            case NORMAL -> 3;
            case HARD   -> 5;
        };

        // Announce
        Bukkit.broadcastMessage("");
        Bukkit.broadcastMessage(ChatColor.RED + "" + ChatColor.BOLD + "=== MANHUNT EVENT STARTED ===");
        Bukkit.broadcastMessage(ChatColor.YELLOW + "Target: " + ChatColor.WHITE + target.getName());
        Bukkit.broadcastMessage(ChatColor.YELLOW + "Difficulty: " + ChatColor.WHITE + difficulty.name());
        Bukkit.broadcastMessage(ChatColor.YELLOW + "Hunters: " + ChatColor.WHITE + hunterCount);
        Bukkit.broadcastMessage(ChatColor.YELLOW + "Survive for: " + ChatColor.WHITE + formatTime(eventDuration));
        Bukkit.broadcastMessage("");

        // Spawn hunters
        for (int i = 0; i < hunterCount; i++) {
            // botCounter is never reset, so names keep rising across events. For example, an EASY
            // event after a NORMAL one spawns Hunter_4.
            String name = "Hunter_" + (++botCounter);
            HunterBot bot = new HunterBot(plugin, name, target, 0);
            hunters.add(bot);
        }

        // Boss bar counting down
        bossBar = BossBar.bossBar(
                Component.text("☠ MANHUNT — Survive: " + formatTime(timeLeft), NamedTextColor.RED),
                1.0f, BossBar.Color.RED, BossBar.Overlay.PROGRESS);
        // Only the hunted player is shown the bar.
        target.showBossBar(bossBar);

        // Countdown
        countdownTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running) { cancel(); return; }
                timeLeft--;
                // This reads eventDuration on every tick. With 1800 set and 900 left, progress is
                // 0.5.
                float progress = (float) timeLeft / eventDuration;
                // Clamped to 0..1 because boss bar progress must stay between 0 and 1, and a
                // duration lowered during the event leaves more time than it.
                bossBar.progress(Math.max(0f, Math.min(1f, progress)));
                bossBar.name(Component.text("☠ MANHUNT — Survive: " + formatTime(timeLeft), NamedTextColor.RED));

                if (timeLeft <= 0) {
                    // Target survived!
                    cancel();
                    // The task is cancelled first so the outcome handler runs exactly once.
                    onTargetSurvived();
                } else if (timeLeft <= 30 && (timeLeft <= 10 || timeLeft % 10 == 0)) {
                    target.sendMessage(ChatColor.RED + "☠ " + ChatColor.YELLOW + timeLeft + "s remaining!");
                    target.playSound(target.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 2f);
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);

        return true;
    }

    /** Force-stops the current event without a winner. */
    public void stopEvent(boolean broadcast) {
        // Does nothing when no event is running.
        if (!running) return;
        running = false;
        if (countdownTask != null) { countdownTask.cancel(); countdownTask = null; }
        if (bossBar != null && huntTarget != null && huntTarget.isOnline()) {
            huntTarget.hideBossBar(bossBar);
            bossBar = null;
        }
        for (HunterBot h : hunters) h.remove();
        hunters.clear();
        if (broadcast) Bukkit.broadcastMessage(ChatColor.YELLOW + "=== Manhunt event stopped. ===");
        // The target is cleared last because the earlier steps still need it.
        huntTarget = null;
    }

    // ── Event outcomes ────────────────────────────────────────────────────

    private void onTargetSurvived() {
        // This is reached only from the countdown task, which has already cancelled itself.
        running = false;
        for (HunterBot h : hunters) h.remove();
        hunters.clear();
        if (bossBar != null && huntTarget != null && huntTarget.isOnline()) {
            huntTarget.hideBossBar(bossBar);
        }

        Bukkit.broadcastMessage("");
        Bukkit.broadcastMessage(ChatColor.GREEN + "" + ChatColor.BOLD +
                "=== " + huntTarget.getName() + " SURVIVED THE MANHUNT! ===");
        Bukkit.broadcastMessage("");

        // Play a completion sound for the survivor
        if (huntTarget.isOnline()) {
            huntTarget.playSound(huntTarget.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        }

        huntTarget = null;
    }

    /** Ends the event with a hunter win when the hunted player dies. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onTargetDeath(PlayerDeathEvent event) {
        if (!running || huntTarget == null) return;
        // Compared by UUID, so the target still matches after logging out and back in.
        if (!event.getEntity().getUniqueId().equals(huntTarget.getUniqueId())) return;

        running = false;
        if (countdownTask != null) { countdownTask.cancel(); countdownTask = null; }
        // The target is known to be non-null here, so the bar is hidden without an online check.
        if (bossBar != null) { huntTarget.hideBossBar(bossBar); bossBar = null; }
        for (HunterBot h : hunters) h.remove();
        hunters.clear();

        Bukkit.broadcastMessage("");
        Bukkit.broadcastMessage(ChatColor.RED + "" + ChatColor.BOLD +
                "=== " + huntTarget.getName() + " WAS KILLED — HUNTERS WIN! ===");
        Bukkit.broadcastMessage("");
        huntTarget = null;
    }

    // ── Utility ───────────────────────────────────────────────────────────

    private String formatTime(int seconds) {
        // For example, 125 becomes "2m 5s", 45 becomes "45s" and 1800 becomes "30m 0s".
        int m = seconds / 60;
        int s = seconds % 60;
        return m > 0 ? m + "m " + s + "s" : s + "s";
    }
}
