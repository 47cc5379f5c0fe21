/*
 * Plugin entry point that builds the shared managers and registries, then connects the rest of the
 * plugin to the server. onEnable checks that Citizens is present and schedules removal of leftover
 * Citizens NPCs one tick later. It then binds every command and both listeners and starts a
 * periodic knockback-cooldown cleanup. Commands and listeners receive this instance and reach the
 * managers through its getters. onDisable stops a running event and removes all bots.
 */
package com.talrato;

import com.talrato.bot.PvPBot;
import com.talrato.command.BotConfigureCommand;
import com.talrato.command.BotRemoveCommand;
import com.talrato.command.BotSpawnCommand;
import com.talrato.command.BotTeamCommand;
import com.talrato.command.CustomBotKitCommand;
import com.talrato.command.EventCommand;
import com.talrato.command.FriendlyBotRemoveCommand;
import com.talrato.command.ItemDropClearCommand;
import com.talrato.command.RedBannerClearCommand;
import com.talrato.command.SpawnBotCycleCommand;
import com.talrato.command.SpawnFriendlyBotCommand;
import com.talrato.event.EventManager;
import com.talrato.kit.CustomKitRegistry;
import com.talrato.manager.BotManager;
import com.talrato.team.BotTeamRegistry;

import java.util.ArrayList;
import java.util.List;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class TalraToPlugin extends JavaPlugin {

    /**
     * Assigned at the start of onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static TalraToPlugin instance;
    private BotManager botManager;
    private EventManager eventManager;
    private CustomKitRegistry customKitRegistry;
    private BotTeamRegistry botTeamRegistry;

    @Override
    public void onEnable() {
        instance = this;
        botManager = new BotManager(this);
        eventManager = new EventManager(this);
        customKitRegistry = new CustomKitRegistry(this);
        botTeamRegistry = new BotTeamRegistry(this);

        // The managers are built before this check. When disablePlugin triggers onDisable, it
        // finds them non-null and still runs its cleanup.
        if (Bukkit.getPluginManager().getPlugin("Citizens") == null) {
            getLogger().severe("Citizens plugin not found! TalraTo requires Citizens to be installed.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // The one-tick delay moves the NPC cleanup out of onEnable and into the first server tick
        // after it.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            try {
                NPCRegistry registry = CitizensAPI.getNPCRegistry();
                List<NPC> toRemove = new ArrayList<>();
                // Copying the registry into a list first means deregistering does not change the
                // registry while it is being iterated.
                registry.forEach(toRemove::add);
                for (NPC npc : toRemove) {
                    if (npc.isSpawned()) npc.despawn();
                    registry.deregister(npc);
                }
                getLogger().info("Cleared " + toRemove.size() + " leftover Citizens NPCs.");
            } catch (Exception ex) {
                getLogger().warning("Could not clear leftover NPCs: " + ex.getMessage());
            }
        }, 1L);

        // getCommand returns null for a command missing from plugin.yml. The resulting exception
        // is caught below and disables the plugin.
        try {
            // The executor and tab completer here are separate objects, so they share no instance
            // state.
            getCommand("botspawn").setExecutor(new BotSpawnCommand(this));
            getCommand("botspawn").setTabCompleter(new BotSpawnCommand(this));
            getCommand("botremove").setExecutor(new BotRemoveCommand(this));
            getCommand("botconfigure").setExecutor(new BotConfigureCommand());
            getCommand("botconfigure").setTabCompleter(new BotConfigureCommand());
            getCommand("itemdropclear").setExecutor(new ItemDropClearCommand());
            getCommand("redbannerclear").setExecutor(new RedBannerClearCommand(this));
            getCommand("spawnfriendlybot").setExecutor(new SpawnFriendlyBotCommand(this));
            getCommand("spawnfriendlybot").setTabCompleter(new SpawnFriendlyBotCommand(this));
            getCommand("friendlybotremove").setExecutor(new FriendlyBotRemoveCommand(this));
            getCommand("friendlybotremove").setTabCompleter(new FriendlyBotRemoveCommand(this));
            // One instance serves both spawnbotcycle and cycleset, so both commands and their tab
            // completion share any state it holds.
            SpawnBotCycleCommand cycleCmd = new SpawnBotCycleCommand(this);
            getCommand("spawnbotcycle").setExecutor(cycleCmd);
            getCommand("spawnbotcycle").setTabCompleter(cycleCmd);
            getCommand("cycleset").setExecutor(cycleCmd);
            getCommand("cycleset").setTabCompleter(cycleCmd);
            // The command gets the same EventManager that onDisable stops, so events it starts are
            // ended on shutdown.
            EventCommand eventCmd = new EventCommand(this, eventManager);
            getCommand("pvpbotevent").setExecutor(eventCmd);
            getCommand("pvpbotevent").setTabCompleter(eventCmd);
            getCommand("pvpboteventtime").setExecutor(eventCmd);
            getCommand("pvpboteventtime").setTabCompleter(eventCmd);
            CustomBotKitCommand kitCmd = new CustomBotKitCommand(this);
            getCommand("custombotkit").setExecutor(kitCmd);
            getCommand("custombotkit").setTabCompleter(kitCmd);
            BotTeamCommand teamCmd = new BotTeamCommand(this);
            getCommand("botteam").setExecutor(teamCmd);
            getCommand("botteam").setTabCompleter(teamCmd);

            getServer().getPluginManager().registerEvents(new PlayerDeathListener(), this);
            getServer().getPluginManager().registerEvents(new BotRevivalListener(this), this);

            // First runs 600 ticks after enable and then every 600 ticks (30 seconds at 20 ticks
            // per second). It passes the current server tick to the cleanup.
            Bukkit.getScheduler().runTaskTimer(this,
                    () -> PvPBot.cleanKbCooldown(Bukkit.getServer().getCurrentTick()),
                    600L, 600L);

            getLogger().info("TalraTo enabled successfully!");
        } catch (Exception e) {
            getLogger().severe("TalraTo failed to enable: " + e.getMessage());
            e.printStackTrace();
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable that happens before onEnable has created the managers.
        if (eventManager != null && eventManager.isRunning()) {
            eventManager.stopEvent(false);
        }
        if (botManager != null) {
            botManager.removeAllBots();
            botManager.removeAllFriendlyBots();
        }
        getLogger().info("TalraTo disabled!");
    }

    public static TalraToPlugin getInstance() { return instance; }
    public BotManager getBotManager() { return botManager; }
    public EventManager getEventManager() { return eventManager; }
    public CustomKitRegistry getCustomKitRegistry() { return customKitRegistry; }
    public BotTeamRegistry getBotTeamRegistry() { return botTeamRegistry; }
}
